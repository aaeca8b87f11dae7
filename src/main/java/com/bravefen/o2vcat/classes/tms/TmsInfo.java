package com.bravefen.o2vcat.classes.tms;

/**
 * Public string fields grouping terminal, program, version and port settings, with no behavior.
 */
public class TmsInfo {
    public String serialNum;
    public String termId;
    public String programType;
    public String productCode;
    public String currentVersion;
    public String comPort;
    public String baudrate;
}
