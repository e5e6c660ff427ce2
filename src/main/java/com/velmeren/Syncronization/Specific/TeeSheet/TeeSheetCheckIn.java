package com.velmeren.Syncronization.Specific.TeeSheet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A tee time check-in: the course, the starting tee, the tee time and its players.
 */
public class TeeSheetCheckIn implements Serializable {
    public Integer id;
    public String courseName;
    public String startingTee;
    public Date teeTime;
    public List<TeeSheetCustomer> customers = new ArrayList<>();
}
