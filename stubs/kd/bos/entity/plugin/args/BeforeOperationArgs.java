// Stand-in of the host platform's BeforeOperationArgs: the valid data entities, and a cancel.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationArgs {
    private boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    /**
     * This stub wraps every data entity, while the platform gives only those that passed
     * validation.
     */
    public List<ExtendedDataEntity> getValidExtDataEntities() {
        List<ExtendedDataEntity> result = new ArrayList<>();
        for (DynamicObject obj : getDataEntities()) {
            result.add(new ExtendedDataEntity(obj));
        }
        return result;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
