// Stand-in of the host platform's ApiResult: the data an import save gives back.
package kd.bos.entity.api;

public class ApiResult {
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
