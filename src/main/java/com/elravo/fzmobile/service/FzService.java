package com.elravo.fzmobile.service;

import android.app.IntentService;
import android.content.Intent;

import com.elravo.fzmobile.gcm.PushConfirm;

public final class FzService extends IntentService {
 
    public FzService() {
        super("FzService");
    }
    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public FzService(String name) {
        super(name);
    }
 
          
    @Override
    protected void onHandleIntent (Intent intent) {
        // Intents with no action, or any action other than the launch action, are ignored without
        // error.
        if(intent != null && intent.getAction() != null){
           if("com.elravo.fzmobile.c2dm.intent.LAUNCH".equals(intent.getAction())){
               // The intent returned by PushConfirm is started from a service context, so it must
               // be one an activity can launch from outside an activity.
               Intent t = PushConfirm.confirm(this, intent);
               startActivity(t);
           }
        }
    }
 
}
