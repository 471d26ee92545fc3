/*
 * Shows a modal message with one OK button that disposes it; because the dialog is modal,
 * setVisible blocks the constructor until the user closes it.
 */
package com.lorvetro.ui;

import javax.swing.*;
import java.awt.*;

/**
 * 模态提示框，构造即显示
 */
public class MyDialog extends JDialog {

    public MyDialog(Frame owner, String title, String message) {
        super(owner, title, true);
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> dispose());
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel(message), BorderLayout.CENTER);
        panel.add(ok, BorderLayout.SOUTH);
        add(panel);
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }
}
