/*
 * Holds default email subject and to, cc and bcc addresses.
 */
package com.elvotia.app.model.bean;

public class DefaultEmailSetting {
    public String subject;
    public String to;
    public String cc;
    public String bcc;
}
