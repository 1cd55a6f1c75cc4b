package com.telralix.sample;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Example application for the README's run and the agent's tests: it calls DigestUtils.sha1Hex,
 * which the IQ server replacement's sample data lists as vulnerable, twice, then stays up for the
 * seconds given as its argument (none by default), so that the agent's scheduled runs, or an
 * attach, can happen meanwhile. Run with the JDK's source launcher and commons-codec on the
 * classpath.
 */
public class SampleApplication {

    public static void main(String[] args) throws InterruptedException {
        System.out.println("SampleApplication: sha1Hex(\"sample\")=" + DigestUtils.sha1Hex("sample"));
        // A second call, so the agent can report a vulnerable method called more than once.
        DigestUtils.sha1Hex("again");
        // args[0] is in seconds. A non-numeric value throws NumberFormatException, and with no
        // argument the application ends at once.
        Thread.sleep(1000L * (args.length > 0 ? Long.parseLong(args[0]) : 0));
        System.out.println("SampleApplication: done");
    }
}
