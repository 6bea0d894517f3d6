package com.peltanor.raztec;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Shows how a host program puts an AztecCode canvas in its own window.
 * The text to encode is taken from the arguments.
 */
public class AztecCodeExample {

    public static void main(String[] args) {
        AztecCode aztec = new AztecCode();
        aztec.setCode(args.length > 0 ? String.join(" ", args) : "Hello World");

        Frame frame = new Frame("AztecCode");
        frame.add(aztec);
        frame.setSize(300, 300);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                frame.dispose();
            }
        });
        frame.setVisible(true);
    }
}
