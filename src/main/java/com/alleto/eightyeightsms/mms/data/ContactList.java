package com.alleto.eightyeightsms.mms.data;

import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

/**
 * The recipients of a conversation.
 */
public class ContactList extends ArrayList<Contact> {
    private static final long serialVersionUID = 1L;

    public String[] getNumbers() {
        return getNumbers(false);
    }

    /**
     * With scrubForMms, separators such as spaces and dashes are taken out of phone numbers, as
     * MMS addresses need; e-mail addresses stay as they are.
     */
    public String[] getNumbers(boolean scrubForMms) {
        // Same order as the list; an empty list gives an empty array.
        String[] numbers = new String[size()];
        for (int i = 0; i < size(); i++) {
            String number = get(i).getNumber();
            // '@' marks an e-mail address. A phone number such as "+1 555-0100" becomes
            // "+15550100".
            if (scrubForMms && !number.contains("@")) {
                number = PhoneNumberUtils.stripSeparators(number);
            }
            numbers[i] = number;
        }
        return numbers;
    }
}
