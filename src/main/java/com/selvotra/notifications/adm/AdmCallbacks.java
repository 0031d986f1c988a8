package com.selvotra.notifications.adm;

/**
 * Interface for handling responses from the ADM service about device registration.
 */
public interface AdmCallbacks
{
    /**
     * Callback API: will be called when registration for the device is successful. It provides the registrationId
     * @param registrationId
     */
    void onRegistered(String registrationId);

    /**
     * Callback API: to be called when the device was unregistered from the ADM service.
     * @param registrationId
     */
    void onUnregistered(String registrationId);

    /**
     * Callback API in case an error occurs while the device is registering to the ADM service. Returns the error string
     * @param error
     */
    void onRegistrationError(String error);
}
