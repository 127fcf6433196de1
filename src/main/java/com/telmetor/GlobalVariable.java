/*
 * Holds app-wide "y"/"n" status strings that screens write and read through paired setters and
 * getters, so one screen can tell another whether it needs to reload. Because it extends
 * Application, every activity reaches the same instance by casting getApplicationContext(). That
 * cast only works when this class is the app's application class. The values live only in memory
 * for the life of the process.
 */
package com.telmetor;

import android.app.Application;

public class GlobalVariable extends Application {
    /**
     * Historybury and Historydig set this to "y" on Up navigation; all five Fragment_ flags start
     * as "n".
     */
    private String Fragment_Friends_Sts="n";//瀏覽我的朋友
    private String Fragment_History_Sts="n";//瀏覽我的足跡
    private String Fragment_Bury_Sts="n";//瀏覽我的埋下
    private String Fragment_Dig_Sts="n";//瀏覽我的挖掘
    private String Fragment_Info_Sts="n";//瀏覽我的資料


    /**
     * Per-screen flags. Historybury and Historydig skip loading in onStart while their flag is
     * "y", and set it to "n" when created and on Up navigation.
     */
    private String Friendburylist_Sts="n";
    private String Historydig_Sts="n";
    private String Historybury_Sts="n";
    private String Historylist_Sts="n";
    private String Eventlist_Sts="n";


    /**
     * Every setter stores the given string unchanged; the readers shown compare against "y", so
     * any other value behaves like "n" there.
     */
    public void Fragment_Friends_setSts(String Status) {
        this.Fragment_Friends_Sts=Status;
    }
    public String Fragment_Friends_getSts(){
        return this.Fragment_Friends_Sts;
    }


    public void Fragment_History_setSts(String Status) {
        this.Fragment_History_Sts=Status;
    }
    public String Fragment_History_getSts(){
        return this.Fragment_History_Sts;
    }

    public void Fragment_Bury_setSts(String Status) {
        this.Fragment_Bury_Sts=Status;
    }
    public String Fragment_Bury_getSts(){
        return this.Fragment_Bury_Sts;
    }

    public void Fragment_Dig_setSts(String Status) {
        this.Fragment_Dig_Sts=Status;
    }
    public String Fragment_Dig_getSts(){
        return this.Fragment_Dig_Sts;
    }

    public void Fragment_Info_setSts(String Status) {
        this.Fragment_Info_Sts=Status;
    }
    public String Fragment_Info_getSts(){
        return this.Fragment_Info_Sts;
    }


    public void Friendburylist_setSts(String Status) {
        this.Friendburylist_Sts=Status;
    }
    public String Friendburylist_getSts(){
        return this.Friendburylist_Sts;
    }


    public void Historydig_setSts(String Status) {
        this.Historydig_Sts=Status;
    }
    public String Historydig_getSts(){
        return this.Historydig_Sts;
    }


    public void Historybury_setSts(String Status) {
        this.Historybury_Sts=Status;
    }
    public String Historybury_getSts(){
        return this.Historybury_Sts;
    }

    public void Historylist_setSts(String Status) {
        this.Historylist_Sts=Status;
    }
    public String Historylist_getSts(){
        return this.Historylist_Sts;
    }

    public void Eventlist_setSts(String Status) {
        this.Eventlist_Sts=Status;
    }
    public String Eventlist_getSts(){
        return this.Eventlist_Sts;
    }


}
