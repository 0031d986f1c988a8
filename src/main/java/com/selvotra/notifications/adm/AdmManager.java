package com.selvotra.notifications.adm;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.development.ADMManifest;
import com.unity3d.player.UnityPlayer;

public class AdmManager {

    private AdmCallbacks admCallbacks;
    /**
     * Built together with the singleton, so UnityPlayer.currentActivity must already be set when
     * getInstance is first called.
     */
    private final ADM adm = new ADM(UnityPlayer.currentActivity);

    private static AdmManager instance;
    /**
     * Created on the first call and reused afterwards.
     */
    public static AdmManager getInstance()
    {
        if (instance == null) {
            instance = new AdmManager();
        }
        return instance;
    }
    private AdmManager(){
    }

    /**
     * Must run before any ADM registration event arrives, because ADMMessageHandler calls these
     * callbacks directly.
     */
    public void init(AdmCallbacks _admCallbacks){
        admCallbacks = _admCallbacks;
    }

    /**
     * returns whether the ADM messaging service is supported on this device
     */
    public boolean isSupported(){
        return adm.isSupported();
    }

    /**
     * returns the registration id issued by the ADM service
     */
    public String getRegistrationId(){
        return adm.getRegistrationId();
    }


    /**
     * use this method to request a registration id from the ADM service
     */
    public void register()
    {
        // The result arrives later through ADMMessageHandler.onRegistered or onRegistrationError.
        adm.startRegister();
    }

    /**
     * checks whether the manifest contains the entries required by ADM
     */
    public void checkManifestCorrect()
    {
        ADMManifest.checkManifestAuthoredProperly( UnityPlayer.currentActivity );
    }


    /**
     * Callbacks, which handle all ADM service responses. Package-private.
     * @return - related callbacks object
     */
     AdmCallbacks getCallbacks() {
         return admCallbacks;
    }


}
