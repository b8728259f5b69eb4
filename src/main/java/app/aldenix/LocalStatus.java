package app.aldenix;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * local状態を扱うクラス
 */
public class LocalStatus implements Serializable {
    private AppearanceInfo status = null;

    public LocalStatus(BaseInfo infomation, AppearanceInfo status) {
        this.status = status;
    }

    /**
     * Jsonフォーマットへの変換を実行する
     * @return json JSONObject形式のオブジェクト
     */
    protected JSONObject toJson() {
        // With a null status, this returns an empty object. If status.toJson throws, the trace is
        // printed and the object comes back without the local key.
        JSONObject json = new JSONObject();

        try {
            if(this.status != null) {
                json.put("local", this.status.toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }
}
