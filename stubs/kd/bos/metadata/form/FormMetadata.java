// Stand-in for the host platform's form metadata (kd.bos.metadata), written for this project's callers.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;

public class FormMetadata extends AbstractMetadata {

    private static final long serialVersionUID = 1L;

    private final FormAp rootAp = new FormAp();
    private String modelType;

    public FormAp getRootAp() {
        return rootAp;
    }

    /** The form model type, e.g. "DynamicFormModel". */
    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    @Override
    public MetaCategory getCategory() {
        return MetaCategory.Form;
    }
}
