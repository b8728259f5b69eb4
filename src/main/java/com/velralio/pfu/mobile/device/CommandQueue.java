/*
 * Buffers response strings for one pending request id. enqueue adds them, and takeResponse hands
 * them out in order, but only to a caller passing the matching id. The first take sets a reading
 * flag. While that flag is set, setPendingId, reset and enqueue return false, until an empty
 * result or "success_end" is taken. extras gathers Bundle values merged in beside the queue.
 */
package com.velralio.pfu.mobile.device;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 命令帮助类
 */

class CommandQueue {


    private final Queue<String> commands = new LinkedList<>();

    private Bundle extras = new Bundle();

    private int pendingId;

    private boolean reading ;

    protected boolean setPendingId(int pendingId) {
        if (reading) {
            return false;
        }
        this.pendingId = pendingId;
        return true;
    }

    protected boolean reset() {
        if (reading ) {
            return false;
        }
        commands.clear();
        extras.clear();
        pendingId = -1;
        return true;
    }

    protected boolean enqueue(String code) {
        if (reading) {
            return false;
        }
        return commands.add(code);
    }

    protected String takeResponse(int id) {
        if (pendingId != id) {
            return null;
        }
        reading = true;
        String result = commands.poll();
        // Example: the queue holds "a" then "success_end" and the pending id is 5. takeResponse(5)
        // gives "a" and reading stays set; the next call gives "success_end" and clears it. A null
        // poll from an empty queue also clears it.
        if (TextUtils.isEmpty(result) || result.equals("success_end")) {
            reading = false;
        }
        return result;
    }

    protected boolean isEmpty() {
        return commands.isEmpty();
    }

    protected void mergeExtras(Bundle extras) {
        if (this.extras == null) {
            this.extras = new Bundle();
        }
        if (extras != null && !extras.isEmpty()) {
            this.extras.putAll(extras);
        }
    }

    protected Bundle getExtras() {
        return extras;
    }
}
