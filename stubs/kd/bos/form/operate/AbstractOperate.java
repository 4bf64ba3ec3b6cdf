// Stand-in for the host platform's form operation (kd.bos.form), written for this project's callers.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/**
 * An operation of a form with the options it runs with.
 */
public class AbstractOperate {

    private String operateKey;
    private OperateOption option;

    public AbstractOperate() {
    }

    public AbstractOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        if (option == null) {
            option = OperateOption.create();
        }
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
