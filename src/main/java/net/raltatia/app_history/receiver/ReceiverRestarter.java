package net.raltatia.app_history.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util.ReceiverUtils;

import restart.RestartTask;

public final class ReceiverRestarter extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        ReceiverUtils.goAsync(this, new RestartTask(context));
    }
}
