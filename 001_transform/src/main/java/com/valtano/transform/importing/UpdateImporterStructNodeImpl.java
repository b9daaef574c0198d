package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;

/**
 * The executable UpdateImporter struct: like the Importer, but the structs named in the output
 * are updated in place instead of being created anew.
 */
public class UpdateImporterStructNodeImpl extends ImporterStructNodeImpl
{
    public UpdateImporterStructNodeImpl()
    {
        this(null);
    }

    public UpdateImporterStructNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    @Override
    protected int getImportType()
    {
        return ImporterStructRuntimeImpl.UPDATE;
    }
}
