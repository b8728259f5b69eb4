/*
 * Serializes a scan command to JSON: a mode_select list, the required set_window block, and
 * optional scanner_control and send lists, each element written through its own toJson.
 */
package app.aldenix;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanCommand implements Serializable {
    /**
     * Raw lists: toJson casts their elements to ModePageInfo, FunctionInfo and TransferInfo, so
     * any other element type fails there with ClassCastException.
     */
    private final ArrayList modeSelect;
    private final TransferWindow setWindow;
    private final ArrayList scannerControl;
    private final ArrayList send;
    private final String sessionId;
    private final int timeout;

    public ScanCommand(ArrayList modeSelect, TransferWindow setWindow, ArrayList scannerControl, ArrayList send, String sessionId, int timeout) {
        this.modeSelect = modeSelect;
        this.setWindow = setWindow;
        this.scannerControl = scannerControl;
        this.send = send;
        this.sessionId = sessionId;
        this.timeout = timeout;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // mode_select is written whenever the list is non-null, so an empty list gives
            // "mode_select": [], while the two lists below are dropped when empty.
            if(modeSelect != null) {
                JSONArray array = new JSONArray();
                for(int i = 0; i < modeSelect.size(); i++) {
                    array.put(((ModePageInfo) modeSelect.get(i)).toJson());
                }
                object.put("mode_select", array);
            }

            // setWindow must be non-null: it is used with no null check, and only JSONException is
            // caught here, so other exceptions reach the caller.
            object.put("set_window", setWindow.toJson());

            if(scannerControl != null && !scannerControl.isEmpty()) {
                JSONArray array = new JSONArray();
                for(int i = 0; i < scannerControl.size(); i++) {
                    array.put(((FunctionInfo) scannerControl.get(i)).toJson());
                }
                object.put("scanner_control", array);
            }

            if(send != null && !send.isEmpty()) {
                JSONArray array = new JSONArray();
                for(int i = 0; i < send.size(); i++) {
                    array.put(((TransferInfo) send.get(i)).toJson());
                }
                object.put("send", array);
            }
        } catch (JSONException e) {
            // On a JSONException the caller gets null, not a partial object.
            e.printStackTrace();
            object = null;
        }
        return object;
    }
}
