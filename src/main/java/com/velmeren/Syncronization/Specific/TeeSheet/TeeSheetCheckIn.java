package com.velmeren.Syncronization.Specific.TeeSheet;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A tee time check-in: the course, the starting tee, the tee time and its players.
 */
public class TeeSheetCheckIn implements Serializable {
    @Expose public Integer id;
    @Expose public String courseName;
    @Expose public String startingTee;
    @Expose public Date teeTime;
    @Expose public List<TeeSheetCustomer> customers = new ArrayList<>();
}
