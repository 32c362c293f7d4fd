package com.ab.cip;

/**
 * Stand-in for the CIP library's service response: its general status, 0 for success.
 */
public class ServiceResponse {

    private final byte generalStatus;

    public ServiceResponse(byte generalStatus) {
        this.generalStatus = generalStatus;
    }

    public byte getGeneralStatus() {
        return generalStatus;
    }
}
