/*
 * Shows one of five panels, picked from WorldTransferClient's static state. These are an exit
 * prompt when an exit action is set, a cleanup notice, a checking or failure notice, a transfer
 * status view, or a pageable list of participants. method_25426 stores the engine state and client
 * revision it was built from, and advance rebuilds the screen through navigate once either one
 * changes. background and labels draw the panel and the labels gathered during method_25426. While
 * work is under way, labels also draws a progress bar fed by the engine view or by the preparation
 * progress.
 */
package link.e4steam.worldtransfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import link.e4steam.MinecraftUiCompat;
import link.e4steam.Mirror;
import link.e4steam.lan.LanScreenGraphics;

import net.minecraft.class_1132;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * Screen for sending and receiving worlds. All labels and widgets are built in method_25426. Paging,
 * refresh and state changes replace this screen with a new instance rather than updating it.
 */
public final class WorldTransferScreen extends class_437 {
    private final class_437 parent;
    private final class_1132 server;
    private final int page;
    /**
     * When set, method_25426 shows only the exit prompt, and navigate copies it to the next
     * instance.
     */
    private Runnable exitAction;
    /**
     * revision and displayed are snapshots taken in method_25426 that advance compares against
     * live values.
     */
    private long revision;
    private TransferEngine.State displayed;
    /**
     * Panel geometry is computed in method_25426 and reused by background and labels.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Filled by method_25426 and drawn, wrapped, by labels.
     */
    private final List<String> labels = new ArrayList<>();

    public WorldTransferScreen(class_437 parent, class_1132 server, int page) {
        super(text("title"));
        this.parent = parent;
        this.server = server;
        // A negative page is clamped to 0, so the list offset is never negative.
        this.page = Math.max(0, page);
    }

    public static WorldTransferScreen exit(class_437 parent, class_1132 server, Runnable action) {
        WorldTransferScreen result = new WorldTransferScreen(parent, server, 0);
        result.exitAction = action;
        return result;
    }

    public static class_2561 text(String key) {
        return Mirror.translatable("text.e4steam_minecraft.transfer." + key);
    }

    @Override
    protected void method_25426() {
        revision = WorldTransferClient.revision();
        TransferEngine engine = WorldTransferClient.engine();
        displayed = engine == null ? null : engine.view().state;
        // The panel is at most 360 by 260 and shrinks to keep an 8 and 6 pixel margin. For
        // example, a 300-wide window gives panelWidth 284 and left 8.
        panelWidth = Math.min(360, field_22789 - 16);
        panelHeight = Math.min(260, field_22790 - 12);
        left = (field_22789 - panelWidth) / 2;
        top = (field_22790 - panelHeight) / 2;
        // y of the bottom button row, 26 pixels above the panel's lower edge.
        int bottom = top + panelHeight - 26;
        // Cleared first so that running method_25426 again does not append the labels twice.
        labels.clear();

        if (exitAction != null) {
            labels.add(text("exitHelp").getString());
            class_4185 send = button(text("sendFriend"), left + 12, top + panelHeight / 2 - 22, panelWidth - 24,
                    () -> MinecraftUiCompat.setScreen(field_22787, new WorldTransferScreen(parent, server, 0)));
            // The send button is active only when participants exist, an engine is present and it
            // is not busy.
            send.field_22763 = !WorldTransferClient.participants().isEmpty() && engine != null && !engine.busy();
            if (WorldTransferClient.participants().isEmpty()) {
                labels.add(text("noPlayers").getString());
            }
            button(text("exitOnly"), left + 12, top + panelHeight / 2 + 2, panelWidth - 24, exitAction);
            button(text("back"), left + 12, bottom, panelWidth - 24, this::method_25419);
            return;
        }

        // During housekeeping only the cleanup label shows, with no buttons, and method_25419 ignores
        // closing.
        if (WorldTransferClient.housekeeping()) {
            labels.add(text("cleanup").getString());
            return;
        }
        if (engine == null) {
            // With no engine, an empty preparationError means checking is still in progress, and
            // any other value means it failed.
            labels.add(text(WorldTransferClient.preparationError().isEmpty() ? "checking" : "checkFailed").getString());
            button(text("back"), left + 12, bottom, panelWidth - 24, this::method_25419);
            return;
        }

        TransferEngine.View view = engine.view();
        boolean terminal = displayed == TransferEngine.State.COMPLETE
                || displayed == TransferEngine.State.FAILED
                || displayed == TransferEngine.State.CANCELLED;
        // Busy, terminal or LISTENING states show the status view. Every other state falls through
        // to the participant list.
        if (engine.busy() || terminal || displayed == TransferEngine.State.LISTENING) {
            if (view.offer != null) {
                labels.add(view.offer.name);
            }
            if (view.offer != null && server != null && view.offer.origin == view.peer) {
                labels.add(text("returnHelp").getString());
            }
            String friend = WorldTransferClient.friends().get(view.peer);
            if (friend != null) {
                labels.add(friend);
            }
            if (displayed == TransferEngine.State.OFFERED) {
                labels.add(Long.toUnsignedString(view.peer));
            }
            // The state key is the lower-cased enum name, so OFFERED looks up "state.offered".
            labels.add(text("state." + displayed.name().toLowerCase(Locale.ROOT)).getString());
            if ("SOURCE_BACKUP_FAILED".equals(WorldTransferClient.preparationError())) {
                labels.add(text("cleanupFailed").getString());
            }
            if ("PLAYER_IDENTITY_UNAVAILABLE".equals(WorldTransferClient.preparationError())) {
                labels.add(text("playerIdentityUnavailable").getString());
            }
            if (!view.error.isEmpty()) {
                labels.add(text(errorKey(view.error)).getString());
            }
            if (displayed == TransferEngine.State.OFFERED) {
                labels.add(text("receiveHelp").getString());
                // Two half-width buttons with an 8-pixel gap. At panelWidth 360, half is 164, and
                // they span left+12 to 176 and left+184 to 348.
                int half = (panelWidth - 32) / 2;
                button(text("accept"), left + 12, bottom, half, WorldTransferClient::acceptIncoming);
                button(text("decline"), left + 20 + half, bottom, half, engine::cancel);
            } else if (displayed == TransferEngine.State.COMPLETE && view.installed != null) {
                labels.add(text("openingWorld").getString());
                if (!WorldTransferClient.preparationError().isEmpty()) {
                    labels.add(text("autoOpenFailed").getString());
                    button(text("back"), left + 12, bottom, panelWidth - 24, this::method_25419);
                }
            } else {
                // In a terminal state back clears the engine before closing. Otherwise the button
                // cancels the running transfer.
                button(text(terminal ? "back" : "cancel"), left + 12, bottom, panelWidth - 24, () -> {
                    if (terminal) {
                        engine.clear();
                        method_25419();
                    } else {
                        engine.cancel();
                    }
                });
            }
            return;
        }

        // Only when this screen's server is field_22787.method_1576() and canSend allows it do the
        // friend buttons send. Otherwise they do nothing.
        boolean sending = server != null && field_22787.method_1576() == server && WorldTransferClient.canSend(server);
        labels.add(text(sending ? "sendHelp" : "receiveHelp").getString());
        Map<Long, String> friends = WorldTransferClient.participants();
        if (!WorldTransferClient.preparationError().isEmpty()) {
            labels.add(text("steamUnavailable").getString());
        } else if (friends.isEmpty()) {
            labels.add(text("noPlayers").getString());
        }
        // The list starts below the labels, counted with the same wrap width, 11 pixels per line
        // and an 8-pixel gap that labels() uses.
        int labelLines = 0;
        for (String label : labels) {
            labelLines += wrap(label, panelWidth - 24).size();
        }
        int listTop = top + 30 + labelLines * 11 + 8;
        // Between 1 and 6 rows of 24 pixels fit above the bottom row. With panelHeight 260 and two
        // label lines, listTop is top+60, and (234-60-8)/24 gives 6 rows.
        int rows = Math.max(1, Math.min(6, (bottom - listTop - 8) / 24));
        int offset = page * rows;
        List<Map.Entry<Long, String>> entries = new ArrayList<>(friends.entrySet());
        if (sending) {
            // Only the sending list drops participants that canSendTo rejects. The receiving list
            // shows them all.
            entries.removeIf(candidate -> !WorldTransferClient.canSendTo(server, candidate.getKey()));
        }
        for (int i = 0; i < rows && offset + i < entries.size(); i++) {
            Map.Entry<Long, String> friend = entries.get(offset + i);
            // Each name is trimmed to the button width, with at least 20 pixels allowed.
            String label = field_22793.method_27523(friend.getValue(), Math.max(20, panelWidth - 50));
            button(Mirror.literal(label), left + 12, listTop + i * 24, panelWidth - 24, () -> {
                if (sending) {
                    WorldTransferClient.send(server, friend.getKey());
                }
            });
        }
        // Four quarter buttons with 6-pixel gaps. At panelWidth 360, quarter is 79, and they start
        // at left+12, 97, 182 and 267.
        int quarter = (panelWidth - 42) / 4;
        class_4185 previous = button(Mirror.literal("←"), left + 12, bottom, quarter, () -> navigate(page - 1));
        previous.field_22763 = page > 0;
        class_4185 next = button(Mirror.literal("→"), left + 18 + quarter, bottom, quarter, () -> navigate(page + 1));
        // Next is active only when filtered entries remain beyond this page.
        next.field_22763 = offset + rows < entries.size();
        button(text("refresh"), left + 24 + quarter * 2, bottom, quarter, () -> navigate(page));
        button(text("back"), left + 30 + quarter * 3, bottom, quarter, this::method_25419);
    }

    /**
     * Registers the widget through method_37063 and returns it, so callers can set field_22763.
     */
    private class_4185 button(class_2561 label, int x, int y, int width, Runnable action) {
        return method_37063(MinecraftUiCompat.button(label, b -> action.run(), x, y, width, 20));
    }

    /**
     * Builds a new instance that keeps parent, server and exitAction. method_25426 then runs again
     * on it with fresh state.
     */
    private void navigate(int page) {
        WorldTransferScreen next = new WorldTransferScreen(parent, server, page);
        next.exitAction = exitAction;
        MinecraftUiCompat.setScreen(field_22787, next);
    }

    /**
     * Rebuilds only when the engine state or the client revision differs from the values
     * method_25426 stored.
     */
    public void advance() {
        TransferEngine engine = WorldTransferClient.engine();
        TransferEngine.State current = engine == null ? null : engine.view().state;
        if (current != displayed || revision != WorldTransferClient.revision()) {
            navigate(page);
        }
    }

    public void background(Object context) {
        LanScreenGraphics graphics = new LanScreenGraphics(context);
        // A translucent full-screen fill, the panel body, and a 2-pixel accent strip along its top
        // edge.
        graphics.fill(0, 0, field_22789, field_22790, 0xD90C131C);
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xFF16222F);
        graphics.fill(left, top, left + panelWidth, top + 2, 0xFF75D7BA);
    }

    public void labels(Object context) {
        LanScreenGraphics graphics = new LanScreenGraphics(context);
        graphics.drawCenteredString(field_22793, field_22785, field_22789 / 2, top + 12, 0xFFFFFF);
        int y = top + 30;
        for (String label : labels) {
            for (String line : wrap(label, panelWidth - 24)) {
                // Text stops 56 pixels above the panel bottom, leaving room for the progress bar.
                // break leaves only the inner loop, so every later label also stops at its first
                // line.
                if (y > top + panelHeight - 56) {
                    break;
                }
                graphics.drawCenteredString(field_22793, Mirror.literal(line), field_22789 / 2, y, 0xBCCBDA);
                y += 11;
            }
        }

        TransferEngine engine = WorldTransferClient.engine();
        if (engine != null) {
            TransferEngine.View view = engine.view();
            // && binds tighter than ||, so the bar shows during housekeeping, or while busy in any
            // state but OFFERED.
            if (WorldTransferClient.housekeeping() || engine.busy() && view.state != TransferEngine.State.OFFERED) {
                long done = view.done;
                long total = view.total;
                String phase = "network";
                if (WorldTransferClient.housekeeping()) {
                    phase = "cleanup";
                    // Setting total to 0 switches the bar below to its indeterminate animation.
                    total = 0L;
                } else if (view.state == TransferEngine.State.SAVING) {
                    WorldTransferClient.PreparationProgress preparing =
                            WorldTransferClient.preparationProgress();
                    // Preparation figures are used only when they belong to the transfer currently
                    // on offer.
                    if (preparing != null && view.offer != null
                            && preparing.transfer.equals(view.offer.id)) {
                        phase = preparing.stage;
                        done = preparing.done;
                        total = preparing.total;
                    } else {
                        phase = "waitingSave";
                        total = 0L;
                    }
                } else if (view.state == TransferEngine.State.VERIFYING) {
                    phase = "verifying";
                    total = 0L;
                } else if (view.state == TransferEngine.State.OFFERING) {
                    phase = "waitingConsent";
                    total = 0L;
                }
                int barY = top + panelHeight - 49;
                int barWidth = panelWidth - 24;
                graphics.fill(left + 12, barY, left + panelWidth - 12, barY + 5, 0xFF304457);
                String amount;
                if (total > 0L) {
                    // The fraction is clamped to 0 through 1. For example, 5 MiB of 20 MiB gives
                    // "25% · 5.0 / 20.0 MiB" and a quarter-filled bar.
                    double fraction = Math.max(0.0D, Math.min(1.0D, (double) done / total));
                    graphics.fill(left + 12, barY, left + 12 + (int) (barWidth * fraction), barY + 5, 0xFF75D7BA);
                    amount = String.format(Locale.ROOT, "%d%% · %.1f / %.1f MiB",
                            (int) (fraction * 100.0D),
                            done / 1024.0D / 1024.0D,
                            total / 1024.0D / 1024.0D);
                } else {
                    int segment = Math.max(16, barWidth / 5);
                    // The segment sweeps from the left edge to barWidth minus segment every 1800
                    // ms. At barWidth 336 the segment is 67 and the position runs from 0 to 269.
                    int position = (int) ((System.currentTimeMillis() % 1800L) * (barWidth - segment) / 1800L);
                    graphics.fill(left + 12 + position, barY, left + 12 + position + segment, barY + 5, 0xFF75D7BA);
                    amount = text("working").getString();
                }
                graphics.drawCenteredString(field_22793, text("progress." + phase), field_22789 / 2, barY - 25, 0xFFFFFF);
                graphics.drawCenteredString(field_22793, Mirror.literal(amount), field_22789 / 2, barY - 12, 0xBCCBDA);
            }
        }
    }

    /**
     * Greedy wrap on single spaces. A word wider than maximum is kept whole on its own line, and
     * an empty string yields no lines.
     */
    private List<String> wrap(String text, int maximum) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split(" ")) {
            if (!line.isEmpty() && field_22793.method_1727(line + " " + word) > maximum) {
                lines.add(line);
                line = word;
            } else {
                line = line.isEmpty() ? word : line + " " + word;
            }
        }
        if (!line.isEmpty()) {
            lines.add(line);
        }
        return lines;
    }

    /**
     * Several codes share one message key, and any unknown code falls back to "failed".
     */
    private static String errorKey(String code) {
        return switch (code) {
            case "MODPACK_MISMATCH" -> "modpackMismatch";
            case "NOT_ENOUGH_SPACE" -> "diskFull";
            case "WORLD_STILL_OPEN", "WORLD_SAVE_FAILED" -> "saveFailed";
            case "TRANSFER_TIMEOUT" -> "timeout";
            case "TRANSFER_CANCELLED", "PEER_DECLINED" -> "cancelled";
            case "STEAM_UNAVAILABLE", "STEAM_DISCONNECTED", "STEAM_ACCOUNT_CHANGED" -> "steamUnavailable";
            default -> "failed";
        };
    }

    @Override
    public void method_25419() {
        if (WorldTransferClient.housekeeping()) {
            return;
        }
        TransferEngine engine = WorldTransferClient.engine();
        // Closing while an offer is pending declines it through cancel.
        if (engine != null && engine.view().state == TransferEngine.State.OFFERED) {
            engine.cancel();
        }
        // When field_22787.method_1576() is no longer this screen's server, closing goes to the title
        // screen instead of parent.
        class_437 next = server != null && field_22787.method_1576() != server ? new class_442() : parent;
        MinecraftUiCompat.setScreen(field_22787, next);
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
