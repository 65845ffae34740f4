/*
 * Builds its view tree in code and redraws everything through render after each change. A scan
 * runs an InventoryBridge.Query whose result is kept in scan, and each render rebuilds the card
 * list from that result. Picking a card goes through choose and confirmRoute, and manual entry
 * goes through confirmManual; both end in confirm, whose positive button calls store.save. render
 * is also registered as the store's change callback, and onDestroy undoes that registration and
 * cancels any running query.
 */
package com.garvaro.flexibleesimtransfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's launcher screen: shows the saved routing, scans the cards through the LPA, and saves
 * the chosen card, port and card session through SettingsStore after a confirmation.
 */
public final class MainActivity extends Activity {
    /**
     * A single Runnable instance, so onDestroy can check that store.changed still points at this
     * activity; each new method reference would be a different object.
     */
    private final Runnable changed = this::render;
    private SettingsStore store;
    /**
     * Non-null exactly while a scan runs; scan() returns early then, and refresh stays disabled.
     */
    private InventoryBridge.Query query;
    /**
     * The last finished scan, null until the first one ends; confirmManual and confirmedLabel rely
     * on it as well.
     */
    private InventoryBridge.Result scan;
    private TextView status;
    private TextView scanStatus;
    private CheckBox fullEids;
    private LinearLayout cards;
    private Button refresh;
    private Button manual;
    private Button session;
    private Button off;
    /**
     * Only the most recently shown dialog is tracked, for dismissal in onDestroy.
     */
    private AlertDialog dialog;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        store = (SettingsStore) getApplication();
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels; at density 2.0 this is 48 px.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        // Pads the scroll view by the system bar and cutout insets so no content sits under them,
        // and passes the insets on unconsumed.
        scroll.setOnApplyWindowInsetsListener((view, value) -> {
            Insets insets = value.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return value;
        });
        scroll.addView(root);
        text(root, R.string.app_name).setTextSize(24);
        text(root, R.string.instructions);
        text(root, R.string.warning);
        text(root, R.string.esim_risk);
        status = text(root, R.string.disconnected);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        refresh = button(root, R.string.refresh_cards, this::scan);
        fullEids = new CheckBox(this);
        fullEids.setText(R.string.show_eids);
        fullEids.setOnCheckedChangeListener((view, checked) -> render());
        root.addView(fullEids);
        scanStatus = text(root, R.string.scanning);
        cards = new LinearLayout(this);
        cards.setOrientation(LinearLayout.VERTICAL);
        root.addView(cards);
        manual = button(root, R.string.manual_entry, this::manualEntry);
        text(root, R.string.preserve_session);
        // Flips only the session setting and keeps the saved card and port.
        session = button(root, R.string.enable_session, () -> {
            boolean preserve = !store.confirmedPreserveSession;
            confirm(getString(preserve ? R.string.confirm_session_on : R.string.confirm_session_off),
                store.confirmed, store.confirmedPort, preserve);
        });
        // Off saves an empty selection and port but keeps the current session setting.
        off = button(root, R.string.off, () -> confirm(getString(R.string.confirm_off), "", "",
            store.confirmedPreserveSession));
        button(root, R.string.diagnostics,
            () -> startActivity(new Intent(this, DiagnosticsActivity.class)));
        setContentView(scroll);
        // From here on, every store change redraws this screen.
        store.changed = changed;
        render();
    }

    private void scan() {
        if (query != null) return;
        // The main-looper Handler delivers the result on the thread that owns the views.
        query = new InventoryBridge.Query(new Handler(Looper.getMainLooper()));
        query.start(this, result -> {
            // The query is cleared before render so that refresh is enabled again and the result
            // is shown.
            query = null;
            scan = result;
            render();
        });
        // Renders at once to show the scanning text and disable refresh.
        render();
    }

    /** A card with several active ports asks which one; a single active port is taken. */
    private void choose(CardInventory.Card card, String fingerprint, List<Selection.Port> active) {
        // card() only adds the route button when at least one port is active, so this list is
        // never empty here.
        if (active.size() == 1) {
            confirmRoute(card, fingerprint, active.get(0));
            return;
        }
        String[] labels = new String[active.size()];
        for (int index = 0; index < labels.length; ++index) {
            labels[index] = getString(R.string.single_port, active.get(index).index());
        }
        // The item index which follows the order of active, the same order as the labels.
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.choose_port)
            .setItems(labels, (value, which) -> confirmRoute(card, fingerprint, active.get(which)))
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    private void confirmRoute(CardInventory.Card card, String fingerprint, Selection.Port port) {
        // The port index is saved as a decimal string; index 1 is saved as "1".
        confirm(getString(R.string.confirm_routing, label(card), String.valueOf(port.index())),
            fingerprint, String.valueOf(port.index()), store.confirmedPreserveSession);
    }

    private void manualEntry() {
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        EditText eid = new EditText(this);
        eid.setHint(R.string.eid_hint);
        eid.setInputType(InputType.TYPE_CLASS_NUMBER);
        fields.addView(eid);
        EditText port = new EditText(this);
        port.setHint(R.string.port_hint);
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        fields.addView(port);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.manual_entry)
            .setView(fields)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, (value, item) ->
                confirmManual(eid.getText().toString(), port.getText().toString()))
            .show();
    }

    private void confirmManual(String eid, String port) {
        String fingerprint;
        try {
            // The fingerprint both checks the EID and is what gets saved; the typed EID only
            // appears in the confirmation text.
            fingerprint = Selection.fingerprint(eid);
        } catch (IllegalArgumentException invalid) {
            message(R.string.invalid_eid);
            return;
        }
        try {
            // The port is parsed only to check it; the typed text is what gets saved.
            Selection.parsePort(port);
        } catch (IllegalArgumentException invalid) {
            message(R.string.invalid_port);
            return;
        }
        // Only a successful scan can tell whether a card has the EID.
        int known = R.string.manual_unverified;
        // An OK scan downgrades unverified to unknown, and a card whose EID equals the typed text
        // exactly makes it known.
        if (scan != null && scan.status() == InventoryBridge.OK) {
            known = R.string.manual_unknown;
            for (CardInventory.Card card : scan.cards()) {
                if (eid.equals(card.eid())) known = R.string.manual_known;
            }
        }
        confirm(getString(R.string.manual_confirmation, eid, getString(known)), fingerprint, port,
            store.confirmedPreserveSession);
    }

    private void confirm(String text, String selection, String port, boolean preserveSession) {
        dialog = new AlertDialog.Builder(this)
            .setMessage(text)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.enable,
                (value, item) -> store.save(selection, port, preserveSession, this::render))
            .show();
    }

    private void render() {
        boolean ready = store.ready();
        // Saving takes precedence over an error, an error over off, and off over showing the
        // route.
        if (store.saving) {
            status.setText(R.string.saving);
        } else if (store.error != 0) {
            status.setText(store.error);
        } else if (store.confirmed.isEmpty()) {
            status.setText(R.string.status_off);
        } else {
            status.setText(getString(R.string.status_route, confirmedLabel(),
                store.confirmedPort.isEmpty() ? getString(R.string.active) : store.confirmedPort,
                getString(store.confirmedPreserveSession ? R.string.session_on : R.string.session_off)));
        }
        refresh.setEnabled(query == null);
        manual.setEnabled(ready);
        session.setEnabled(ready);
        session.setText(store.confirmedPreserveSession ? R.string.disable_session
            : R.string.enable_session);
        off.setEnabled(ready && !store.confirmed.isEmpty());
        // The scan line stays hidden until the first scan starts.
        scanStatus.setVisibility(query == null && scan == null ? View.GONE : View.VISIBLE);
        if (query != null) {
            scanStatus.setText(R.string.scanning);
        } else if (scan != null) {
            scanStatus.setText(scanText());
        }
        // The card list is rebuilt on every render, so toggling the EID checkbox redraws it with
        // the new masking.
        cards.removeAllViews();
        // Cards are listed only for an OK scan that is not being replaced by a running one.
        if (query != null || scan == null || scan.status() != InventoryBridge.OK) return;
        // selections has one entry per card in the same order, so the shared index pairs each card
        // with its fingerprint.
        List<Selection.Card> selections = CardInventory.selections(scan.cards());
        for (int index = 0; index < scan.cards().size(); ++index) {
            card(scan.cards().get(index), selections.get(index).fingerprint(), selections, ready);
        }
    }

    private String scanText() {
        switch (scan.status()) {
            case InventoryBridge.OK:
                return scan.cards().isEmpty() ? getString(R.string.no_cards)
                    : getString(R.string.cards_found, scan.cards().size());
            case InventoryBridge.FAILED:
                return getString(R.string.scan_failed);
            case InventoryBridge.INVALID:
                return getString(R.string.scan_invalid);
            case InventoryBridge.TIMEOUT:
                return getString(R.string.scan_timeout);
            default:
                return getString(R.string.scan_unavailable);
        }
    }

    private void card(CardInventory.Card card, String fingerprint, List<Selection.Card> selections,
                      boolean ready) {
        text(cards, label(card)).setTextSize(18);
        // The masked form shows only the EID's last four characters; a card without a fingerprint
        // shows neither form.
        String eid = fingerprint == null ? getString(R.string.eid_unavailable)
            : fullEids.isChecked() ? getString(R.string.full_eid, card.eid())
            : getString(R.string.masked_eid, card.eid().substring(card.eid().length() - 4));
        text(cards, getString(R.string.card_details,
            getString(card.removable() ? R.string.removable : R.string.built_in), eid));
        List<Selection.Port> active = new ArrayList<>();
        for (Selection.Port port : card.ports()) {
            // A negative logical slot shows as not mapped whatever the active flag says.
            text(cards, getString(R.string.port_label, port.index(), getString(
                port.logicalSlot() < 0 ? R.string.not_mapped
                    : port.active() ? R.string.active : R.string.inactive)));
            if (port.active()) active.add(port);
        }
        if (card.ports().isEmpty()) text(cards, R.string.no_ports);
        // The count includes the card itself, so a value above 1 means another card has the same
        // fingerprint.
        int sharing = 0;
        for (Selection.Card other : selections) {
            if (fingerprint != null && fingerprint.equals(other.fingerprint())) ++sharing;
        }
        // Checks in order: not an eUICC or no fingerprint, then a shared fingerprint, then no
        // active port. A plain SIM stops at the first check, and a card with two active ports
        // passes all three and gets the port explanation.
        int problem = !card.euicc() || fingerprint == null ? R.string.card_unavailable
            : sharing > 1 ? R.string.ambiguous_card
            : active.isEmpty() ? R.string.port_unavailable : 0;
        if (problem != 0) {
            text(cards, problem);
            return;
        }
        if (active.size() > 1) text(cards, R.string.port_explanation);
        // The button is shown but disabled while the store is not ready.
        button(cards, R.string.route, () -> choose(card, fingerprint, active)).setEnabled(ready);
    }

    private String label(CardInventory.Card card) {
        return getString(R.string.card_label, card.cardId(), card.slot());
    }

    /** The scanned card whose EID has the saved fingerprint, or unknown without one. */
    private String confirmedLabel() {
        // Without an OK scan, the saved fingerprint cannot be matched to a card and shows as
        // unknown.
        if (scan != null && scan.status() == InventoryBridge.OK) {
            for (CardInventory.Card card : scan.cards()) {
                if (Selection.matches(store.confirmed, card.eid())) return label(card);
            }
        }
        return getString(R.string.unknown);
    }

    private void message(int text) {
        // Skips the dialog when the activity is finishing or already destroyed.
        if (isFinishing() || isDestroyed()) return;
        dialog = new AlertDialog.Builder(this).setMessage(text)
            .setPositiveButton(android.R.string.ok, null).show();
    }

    private TextView text(LinearLayout root, int id) {
        return text(root, getString(id));
    }

    private TextView text(LinearLayout root, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(16);
        view.setPadding(0, 0, 0, 20);
        root.addView(view);
        return view;
    }

    private Button button(LinearLayout root, int id, Runnable action) {
        Button value = new Button(this);
        value.setText(id);
        value.setOnClickListener(item -> action.run());
        root.addView(value);
        return value;
    }

    @Override protected void onDestroy() {
        // A newer instance may already have registered its own callback, so the callback is
        // cleared only if it is still this one.
        if (store.changed == changed) store.changed = null;
        // Stops the running scan so its result does not arrive at a destroyed screen.
        if (query != null) query.cancel();
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }
}
