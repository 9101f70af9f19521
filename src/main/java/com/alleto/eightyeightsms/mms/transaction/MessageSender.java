package com.alleto.eightyeightsms.mms.transaction;

import opt.com.google.android.mms.MmsException;

/**
 * Sends one message of a thread.
 */
public interface MessageSender {
    /**
     * @param token the caller's mark for this send, such as the thread id
     * @throws MmsException when the message cannot be stored or handed on
     */
    public void sendMessage(long token) throws MmsException;
}
