// Stand-in of the host platform's ImportBillData: one imported bill and its row number.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final int startRowIndex;

    public ImportBillData(JSONObject data, int startRowIndex) {
        this.data = data;
        this.startRowIndex = startRowIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }
}
