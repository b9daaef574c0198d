package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;

/**
 * The executable UpdateByKeyImporter struct: each Update in the output names a key element, and
 * the element found by it is updated (UpdateElement) or given new children (AddElement).
 */
public class UpdateByKeyImporterStructNodeImpl extends ImporterStructNodeImpl
{
    public UpdateByKeyImporterStructNodeImpl()
    {
        this(null);
    }

    public UpdateByKeyImporterStructNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    @Override
    protected int getImportType()
    {
        return ImporterStructRuntimeImpl.UPDATE_BY_KEY;
    }
}
