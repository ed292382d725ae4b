/*
 * Callbacks for registration failure, successful registration and unregistration.
 */
package com.ralnomex.talk24.util;

public interface PhoneInterface {
    void onRegistrationFailed();

    void onSuccessfulRegister();

    void onUnRegistered();
}
