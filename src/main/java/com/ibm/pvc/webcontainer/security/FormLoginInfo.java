/*
 * Holds form-login data kept in the HTTP session: the submitted username and password and the
 * referer URL to return to after login. The fields are plain mutable values with no checks, so any
 * of them may be null.
 */
package com.ibm.pvc.webcontainer.security;

public class FormLoginInfo {
    private String username;
    private String password;
    private String refererURL;
    
    public FormLoginInfo(){
    }
    
    public FormLoginInfo(String username, String password){
        this.username = username;
        this.password = password;
    }
    
    /**
     * Used when only the return page is known; username and password stay null until their setters
     * run.
     */
    public FormLoginInfo(String refererURL){
        this.refererURL = refererURL;
    }
    
    public void setUsername(String username){
        this.username = username;        
    }
    
    public void setPassword(String password){
        this.password = password;
    }
    
    public void setRefererURL(String refererURL){
        this.refererURL = refererURL;
    }
    
    public String getUsername(){
        return this.username;
    }    
    
    public String getPassword(){
        return this.password;
    }
    
    public String getRefererURL(){
        return this.refererURL;
    }
}
