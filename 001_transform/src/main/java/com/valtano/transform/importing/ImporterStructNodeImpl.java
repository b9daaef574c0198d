package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.struct.StructNodeImpl;
import com.valtano.transform.struct.StructWithMapRuntime;

/**
 * The executable Importer struct: a map whose output is this struct creates, from that output,
 * the structs it describes (see ImporterStructs for the layout).
 */
public class ImporterStructNodeImpl extends StructNodeImpl
{
    protected StructWithMapRuntime _structRuntime;

    public ImporterStructNodeImpl()
    {
        this(null);
    }

    public ImporterStructNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    /**
     * The kind of import, one of the ImporterStructRuntimeImpl constants.
     */
    protected int getImportType()
    {
        // Read only when the runtime is first made. Subclasses override it to give another kind of
        // import.
        return ImporterStructRuntimeImpl.IMPORT;
    }

    @Override
    public boolean isExecutable()
    {
        return true;
    }

    /**
     * Running the map creates and saves structs.
     */
    @Override
    public boolean isSavesObjects()
    {
        return true;
    }

    @Override
    public String getStructRuntimeName()
    {
        // The runtime is named after the struct itself.
        return getName();
    }

    @Override
    public synchronized StructWithMapRuntime getStructRuntime()
    {
        // Made on the first call and kept. synchronized so concurrent callers share a single
        // runtime.
        if (_structRuntime == null)
        {
            _structRuntime = new ImporterStructRuntimeImpl(getImportType());
        }
        return _structRuntime;
    }
}
