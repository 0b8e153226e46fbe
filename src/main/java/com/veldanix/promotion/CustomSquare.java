package com.veldanix.promotion;

import java.io.File;

//a square video and the ad it promotes
public class CustomSquare {
    public File file;
    public Waterfall.AdData adData;
}
