// Stand-in of the host platform's IOperateInfo: one message of an operation run.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
