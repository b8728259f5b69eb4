/*
 * Builds the JSON body for a capture command from two optional ScanCommand parts and an optional
 * DocumentParams part. Each part is serialized through its own toJson and stored under streams,
 * streams_fb and edge_image_process. A part left null is simply left out of the output.
 */
package app.aldenix;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureCommand implements Serializable {
    private ScanCommand streams;
    private ScanCommand streamsFb;
    private DocumentParams edgeImage;

    public CaptureCommand(ScanCommand streams, ScanCommand streamsFb, DocumentParams edgeImage) {
        this.streams = streams;
        this.streamsFb = streamsFb;
        this.edgeImage = edgeImage;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            ScanCommand tmpCommand = streams;
            if(tmpCommand != null) {
                object.put("streams", tmpCommand.toJson());
            }

            tmpCommand = streamsFb;
            if(tmpCommand != null) {
                object.put("streams_fb", tmpCommand.toJson());
            }

            DocumentParams tmpEsupParams = edgeImage;
            if(tmpEsupParams != null) {
                object.put("edge_image_process", tmpEsupParams.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException discards the whole object, so callers get null rather than a partial
            // body and must check for it.
            object = null;
        }
        return object;
    }
}
