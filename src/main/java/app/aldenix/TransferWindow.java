/*
 * Writes a transfer window as JSON: the transfer and descriptor-block lengths, then, when
 * descriptors exist, a data array whose entries each wrap one descriptor's JSON under
 * window_descriptor_block.
 */
package app.aldenix;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferWindow {
    private int transferLength;
    private int windowDescriptorBlockLength;
    private List windowDescriptors;

    public TransferWindow(int transferLength, int windowDescriptorBlockLength, List windowDescriptors) {
        this.transferLength = transferLength;
        this.windowDescriptorBlockLength = windowDescriptorBlockLength;
        this.windowDescriptors = windowDescriptors;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("transfer_length", transferLength);
            object.put("window_descriptor_block_length", windowDescriptorBlockLength);
            // windowDescriptors must be non-null; an empty list leaves out the data key entirely,
            // and each element is cast to ArrayInfo.
            if(!windowDescriptors.isEmpty()) {
                JSONArray array = new JSONArray();
                for(Object element : windowDescriptors) {
                    JSONObject inner = new JSONObject();
                    inner.put("window_descriptor_block", ((ArrayInfo) element).toJson());
                    array.put(inner);
                }
                object.put("data", array);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
}
