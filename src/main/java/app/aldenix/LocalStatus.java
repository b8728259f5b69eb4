package app.aldenix;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * local状態を扱うクラス
 */
public class LocalStatus implements Serializable {
    private AppearanceInfo local = null;

    public LocalStatus(BaseInfo infomation, AppearanceInfo local) {
        this.local = local;
    }

    /**
     * Jsonフォーマットへの変換を実行する
     * @return json JSONObject形式のオブジェクト
     */
    protected JSONObject toJson() {
        // With a null local, this returns an empty object. If local.toJson throws, the trace is
        // printed and the object comes back without the local key.
        JSONObject json = new JSONObject();

        try {
            if(this.local != null) {
                json.put("local", this.local.toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }
}
