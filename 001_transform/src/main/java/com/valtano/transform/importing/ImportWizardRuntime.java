package com.valtano.transform.importing;

import com.valtano.base.BaseNode;
import com.valtano.transform.struct.RepNode;

/**
 * The side of an import wizard that an Importer talks to while it runs.
 */
public interface ImportWizardRuntime
{
    /**
     * Tells the wizard the rep node the importer made, so it can show and edit its settings.
     */
    public void setRepNode(RepNode repNode);

    /**
     * Tells the wizard the node whose properties it shows for the importer's settings (for
     * example the database node of a database import).
     */
    public void setPropsNode(BaseNode propsNode);
}
