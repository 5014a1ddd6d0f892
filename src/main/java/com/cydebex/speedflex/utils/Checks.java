/*
 * Static helpers that check whether a string is a dotted-quad IPv4 address, turn a Wi-Fi frequency
 * in MHz into a channel number, and pick a random image name. The frequency lookup reads a shared
 * static table that stays empty until createHashMap has run, so callers must fill it first or
 * every lookup yields 0.
 */
package com.cydebex.speedflex.utils;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Checks {

    private static final String PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    /**
     * Keyed by frequency in MHz. Several keys in the 4915-5080 range map to numbers that also
     * appear in the 2.4 GHz entries (for example 5035 gives 7, the same as 2442), so a channel
     * number alone does not identify the band.
     */
    private static HashMap<Integer, Integer> frequencyToChannel = new HashMap<>();
    public static int to = Color.BLUE;

    /**
     * The pattern is compiled again on each call, and matches() requires the whole string to fit.
     * A null argument makes Pattern.matcher throw a NullPointerException.
     */
    public static boolean validate(final String ip) {
        Pattern pattern = Pattern.compile(PATTERN);
        Matcher matcher = pattern.matcher(ip);
        return matcher.matches();
    }

    /**
     * Calling this more than once only overwrites each key with the same value, so repeated calls
     * leave the table unchanged.
     */
    public static void createHashMap(){
        frequencyToChannel.put(2412, 1);
        frequencyToChannel.put(2417, 2);
        frequencyToChannel.put(2422, 3);
        frequencyToChannel.put(2427, 4);
        frequencyToChannel.put(2432, 5);
        frequencyToChannel.put(2437, 6);
        frequencyToChannel.put(2442, 7);
        frequencyToChannel.put(2447, 8);
        frequencyToChannel.put(2452, 9);
        frequencyToChannel.put(2457, 10);
        frequencyToChannel.put(2462, 11);
        frequencyToChannel.put(2467, 12);
        frequencyToChannel.put(2472, 13);
        frequencyToChannel.put(2484, 14);
        frequencyToChannel.put(4915, 183);
        frequencyToChannel.put(4920, 184);
        frequencyToChannel.put(4925, 185);
        frequencyToChannel.put(4935, 187);
        frequencyToChannel.put(4940, 188);
        frequencyToChannel.put(4945, 189);
        frequencyToChannel.put(4960, 192);
        frequencyToChannel.put(4980, 196);
        frequencyToChannel.put(5035, 7);
        frequencyToChannel.put(5040, 8);
        frequencyToChannel.put(5045, 9);
        frequencyToChannel.put(5055, 11);
        frequencyToChannel.put(5060, 12);
        frequencyToChannel.put(5080, 16);
        frequencyToChannel.put(5170, 34);
        frequencyToChannel.put(5180, 36);
        frequencyToChannel.put(5190, 38);
        frequencyToChannel.put(5200, 40);
        frequencyToChannel.put(5210, 42);
        frequencyToChannel.put(5220, 44);
        frequencyToChannel.put(5230, 46);
        frequencyToChannel.put(5240, 48);
        frequencyToChannel.put(5260, 52);
        frequencyToChannel.put(5280, 56);
        frequencyToChannel.put(5300, 60);
        frequencyToChannel.put(5320, 64);
        frequencyToChannel.put(5500, 100);
        frequencyToChannel.put(5520, 104);
        frequencyToChannel.put(5540, 108);
        frequencyToChannel.put(5560, 112);
        frequencyToChannel.put(5580, 116);
        frequencyToChannel.put(5600, 120);
        frequencyToChannel.put(5620, 124);
        frequencyToChannel.put(5640, 128);
        frequencyToChannel.put(5660, 132);
        frequencyToChannel.put(5680, 136);
        frequencyToChannel.put(5700, 140);
        frequencyToChannel.put(5745, 149);
        frequencyToChannel.put(5765, 153);
        frequencyToChannel.put(5785, 157);
        frequencyToChannel.put(5805, 161);
        frequencyToChannel.put(5825, 165);
    }

    /**
     * Returns 0 for any frequency that is not a key, and for every frequency before createHashMap
     * has run. For example, 2437 gives 6, while 2400 gives 0.
     */
    public static int getChannelFromFrequency(int frequency){
        Logger.getLogger(Checks.class).info("Channel to Frequency mapping started");
        int channel = 0;
        if(frequencyToChannel.containsKey(frequency)){
            Logger.getLogger(Checks.class).debug("Channel value found Channel = "+frequencyToChannel.get(frequency));
            channel = frequencyToChannel.get(frequency);
        }else{
            Logger.getLogger(Checks.class).info("Channel to Frequency mapping complete");
            Logger.getLogger(Checks.class).debug("Channel value not found");
        }
        return channel;
    }

    /**
     * nextInt(8) yields 0-7, and adding 1 gives 1-8, so each of the eight cases is equally likely.
     * The final return is reached only if the switch matches no case, which these values never
     * cause.
     */
    public static String getRandomImage(){
        int n = new Random().nextInt(8);
        switch (n + 1){
            case 1:
                return "one";
            case 2:
                return "two";
            case 3:
                return "three";
            case 4:
                return "four";
            case 5:
                return "five";
            case 6:
                return "six";
            case 7:
                return "seven";
            case 8:
                return "eight";
        }
        return "one";
    }

}
