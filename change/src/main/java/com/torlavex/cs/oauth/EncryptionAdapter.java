/*
 * JAXB adapter for string fields: it encrypts the value when writing XML and decrypts it when
 * reading, using a new PasswordManager for each call.
 */
package com.torlavex.cs.oauth;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PasswordManager;

import javax.xml.bind.annotation.adapters.XmlAdapter;

@Version("%full_filespec: EncryptionAdapter.java,2:java:W#1 %")
class EncryptionAdapter extends XmlAdapter<String, String> {

    @Override
    public String marshal(String cleartext) throws Exception {
        return new PasswordManager().encrypt(cleartext);
    }

    @Override
    public String unmarshal(String text) throws Exception {
        return new PasswordManager().decrypt(text);
    }

}
