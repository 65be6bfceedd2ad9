/*
 * Stand-in for the game client's Jframe (client.jar). Not the real class: it only holds the
 * character preview panel, which draws a plain figure of the player it is given.
 */
package com.simplicity;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import com.simplicity.client.Client;
import com.simplicity.client.Player;

public final class Jframe {
    private Jframe() {
    }

    public static final class CharacterPreviewPanel extends JPanel {
        private Player player;

        public CharacterPreviewPanel() {
            setBackground(new Color(22, 18, 14));
        }

        public void setSnapshot(Player player) {
            this.player = player;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            if (player == null) return;
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int centre = getWidth() / 2, top = getHeight() / 2 - 70;
            g.setColor(new Color(226, 196, 160));
            g.fillOval(centre - 14, top, 28, 28);
            g.setColor(Color.getHSBColor((player.name.hashCode() & 0xff) / 255f, 0.5f, 0.7f));
            g.fillRoundRect(centre - 22, top + 32, 44, 56, 10, 10);
            g.fillRect(centre - 18, top + 88, 14, 40);
            g.fillRect(centre + 4, top + 88, 14, 40);
            g.setColor(new Color(225, 211, 166));
            g.setFont(new Font(Font.SERIF, Font.BOLD, 14));
            g.drawString(player.name, centre - g.getFontMetrics().stringWidth(player.name) / 2, top + 150);
            String tile = "at " + (Client.BASE_X + (player.x >> 7)) + ", " + (Client.BASE_Y + (player.y >> 7));
            g.setFont(new Font(Font.SERIF, Font.PLAIN, 12));
            g.drawString(tile, centre - g.getFontMetrics().stringWidth(tile) / 2, top + 168);
            g.dispose();
        }
    }
}
