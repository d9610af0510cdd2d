/*
 * Error holder whose status can be set but is never read here; error can be both set and read.
 */
package com.ralvatec.newmemo.ai.model;

/**
 * Error body of the AI backend.
 */
public class ServerErrorResponse {

    private boolean status;
    private String error;

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
