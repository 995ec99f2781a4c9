/*
 * Shows a scrolling inventory whose first adapter slot holds a shared header (a status line and a
 * retry button) and whose remaining slots show Item rows. show() diffs the previous and next item
 * lists, stores a copy of the next list, and sends every change shifted by one so the header slot
 * stays at position 0. Each Item's kind doubles as the adapter view type, so a Row lays out its
 * views for one kind when created and bind only fills in text, icons and actions. A saved scroll
 * position can be held in pendingState until a list with rows arrives.
 */
package com.garvaro.appclone;

import android.content.Context;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Accessible two-level inventory list. */
final class InventoryList extends RecyclerView {
    /**
     * Built once and reattached to whichever holder is bound at position 0, so the status text and
     * retry button survive holder recycling.
     */
    final LinearLayout header;
    final TextView status;
    final Button retry;
    /**
     * These kinds double as view types; 0 is kept for the header slot, which is why they start at
     * 1.
     */
    static final int HEADING = 1, INSTANCE = 2, APP_INSTANCE = 3, PROFILE = 4, EMPTY = 5;

    private final Rows adapter = new Rows();
    private List<Item> items = new ArrayList<>();
    private Parcelable pendingState;

    InventoryList(InventoryActivity a) {
        super(a);
        setLayoutManager(new LinearLayoutManager(a));
        // Without an item animator, diff updates appear at once instead of animating.
        setItemAnimator(null);
        // Together with the 16dp bottom padding, this lets the last row scroll up clear of the
        // bottom edge instead of being clipped.
        setClipToPadding(false);
        setPadding(0, 0, 0, Ui.dp(a, 16));
        header = Ui.column(a);
        header.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), 0);
        LinearLayout row = Ui.row(a);
        status = Ui.type(a, "", com.google.android.material.R.style.TextAppearance_Material3_BodySmall, R.color.muted);
        status.setMaxLines(2); status.setEllipsize(android.text.TextUtils.TruncateAt.END);
        status.setMinHeight(Ui.dp(a, 48)); status.setGravity(Gravity.CENTER_VERTICAL);
        // A polite live region makes accessibility services announce status changes without
        // interrupting current speech.
        status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        row.addView(status, Ui.weight(1));
        retry = Ui.quiet(a, a.getString(R.string.retry));
        // Hidden until needed; a tap asks the activity to refresh.
        retry.setVisibility(GONE); retry.setOnClickListener(v -> a.refresh());
        row.addView(retry); header.addView(row); setAdapter(adapter);
    }

    /**
     * The diff runs synchronously on the calling thread.
     */
    void show(List<Item> next) {
        List<Item> before = items;
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            public int getOldListSize() { return before.size(); }
            public int getNewListSize() { return next.size(); }
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                // Rows match only when both kind and key agree, so an app heading and an instance
                // row of the same package never match.
                return before.get(oldPosition).kind == next.get(newPosition).kind && before.get(oldPosition).key.equals(next.get(newPosition).key);
            }
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                Item old = before.get(oldPosition), after = next.get(newPosition);
                // Entry and profile are compared by reference, so a rebuilt object with equal data
                // still counts as changed and the row is rebound.
                return old.entry == after.entry && old.profile == after.profile
                        && old.title.equals(after.title) && old.detail.equals(after.detail);
            }
        });
        // The new list is stored before dispatch so that getItemCount already reflects the changes
        // being notified.
        items = new ArrayList<>(next);
        result.dispatchUpdatesTo(new ListUpdateCallback() {
            // The offset skips the header slot; an insert at item position 0 is reported at
            // adapter position 1.
            public void onInserted(int position, int count) { adapter.notifyItemRangeInserted(position + 1, count); }
            public void onRemoved(int position, int count) { adapter.notifyItemRangeRemoved(position + 1, count); }
            public void onMoved(int from, int to) { adapter.notifyItemMoved(from + 1, to + 1); }
            public void onChanged(int position, int count, Object payload) { adapter.notifyItemRangeChanged(position + 1, count, payload); }
        });
        // A saved position waits for a non-empty list, because only the header exists before then;
        // it is applied once and then cleared.
        if (pendingState != null && !items.isEmpty()) {
            getLayoutManager().onRestoreInstanceState(pendingState); pendingState = null;
        }
    }

    /**
     * While a saved position has not yet been applied, it is returned instead of the current one,
     * so saving again does not replace it with the top of a nearly empty list.
     */
    Parcelable position() {
        return pendingState != null ? pendingState : getLayoutManager().onSaveInstanceState();
    }

    /**
     * Only stores the state; the next show() with rows applies it.
     */
    void restorePosition(Parcelable state) {
        pendingState = state;
    }

    /**
     * Clearing the pending state stops a later show() from scrolling away from the top again.
     */
    void top() {
        pendingState = null;
        scrollToPosition(0);
    }

    /**
     * Adapter over items plus one leading header slot, so the count is items.size() + 1.
     */
    private final class Rows extends Adapter<ViewHolder> {
        public int getItemCount() { return items.size() + 1; }

        public int getItemViewType(int position) {
            // Slot 0 is view type 0; any other slot takes the kind of the item one place earlier.
            return position == 0 ? 0 : items.get(position - 1).kind;
        }

        public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // The header holder is an empty frame; the shared header is added to it at bind time.
            if (type == 0) {
                FrameLayout holder = new FrameLayout(getContext());
                holder.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                return new ViewHolder(holder) {};
            }
            // The view's context is the activity passed to the constructor, which makes this cast
            // hold.
            return new Row((InventoryActivity) getContext(), type);
        }

        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            if (position == 0) {
                // A view may have only one parent, so the header is removed from an older holder
                // before it is added here; it is left alone if already in place.
                if (header.getParent() != viewHolder.itemView) {
                    if (header.getParent() != null)
                        ((ViewGroup) header.getParent()).removeView(header);
                    ((FrameLayout) viewHolder.itemView).addView(header);
                }
            } else
                ((Row) viewHolder).bind(items.get(position - 1));
        }
    }

    /**
     * Because the view type is the kind, a Row is only ever bound to items of the kind it was
     * built for, and its visibility settings never need resetting.
     */
    private static final class Row extends ViewHolder {
        final InventoryActivity activity; final ImageView icon; final TextView title, subtitle, count;
        final LinearLayout labels;
        final ImageButton open, more;

        Row(InventoryActivity a, int type) {
            super(Ui.column(a)); activity = a;
            LinearLayout root = (LinearLayout) itemView;
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Only headings and empty rows get a 16dp top margin, which sets off each group.
            params.setMargins(Ui.dp(a, 16), Ui.dp(a, type == HEADING || type == EMPTY ? 16 : 0), Ui.dp(a, 16), 0);
            root.setLayoutParams(params);
            // Instance rows are indented 12dp at the start to nest them under their heading.
            LinearLayout row = Ui.row(a); row.setPaddingRelative(Ui.dp(a, type == INSTANCE ? 12 : 0), Ui.dp(a, 8), 0, Ui.dp(a, 8));
            icon = new ImageView(a); icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(a, 40), Ui.dp(a, 40)));
            // The icon shows only for headings and app-instance rows; the labels get a 12dp start
            // gap in those same cases.
            icon.setVisibility(type == HEADING || type == APP_INSTANCE ? VISIBLE : GONE);
            labels = Ui.column(a);
            title = Ui.type(a, "", type == HEADING || type == EMPTY ? com.google.android.material.R.style.TextAppearance_Material3_TitleLarge : com.google.android.material.R.style.TextAppearance_Material3_TitleMedium, R.color.ink);
            // Heading and empty titles are marked as accessibility headings.
            title.setAccessibilityHeading(type == HEADING || type == EMPTY);
            subtitle = Ui.type(a, "", com.google.android.material.R.style.TextAppearance_Material3_BodyMedium, R.color.muted);
            subtitle.setId(R.id.row_metadata);
            if (type == HEADING) {
                // A heading's subtitle holds the package name on one line, cut in the middle when
                // it is too long.
                subtitle.setMaxLines(1); subtitle.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
            }
            labels.addView(title); labels.addView(subtitle);
            row.addView(labels, Ui.weightWithStart(a, 1, type == HEADING || type == APP_INSTANCE ? 12 : 0));
            count = Ui.type(a, "", com.google.android.material.R.style.TextAppearance_Material3_LabelMedium, R.color.muted);
            count.setMaxWidth(Ui.dp(a, 80)); count.setPaddingRelative(Ui.dp(a, 8), 0, 0, 0);
            // The count text shows only on headings.
            row.addView(count); count.setVisibility(type == HEADING ? VISIBLE : GONE);
            open = Ui.iconButton(a, R.drawable.ic_open); open.setId(R.id.open_clone);
            open.setTooltipText(a.getString(R.string.open));
            row.addView(open); open.setVisibility(type == INSTANCE || type == APP_INSTANCE ? VISIBLE : GONE);
            more = Ui.overflow(a); more.setId(R.id.row_actions); row.addView(more);
            more.setVisibility(type == EMPTY ? GONE : VISIBLE);
            root.addView(row);
            // Headings and empty rows get no divider; the divider is indented to match on instance
            // rows.
            if (type != HEADING && type != EMPTY)
                root.addView(Ui.divider(a, type == INSTANCE ? 12 : 0));
        }

        /**
         * Title, detail and icon are set first for every kind; the later branches override the
         * subtitle and wire up actions for their own kind.
         */
        void bind(Item item) {
            title.setText(item.title); subtitle.setText(item.detail);
            // Profile and empty items have no entry, so their icon is cleared.
            icon.setImageDrawable(item.entry == null ? null : item.entry.icon);
            if (item.kind == HEADING) {
                // On headings the detail, a clone count, moves to the count text and the subtitle
                // shows the package instead.
                subtitle.setText(item.entry.app.pkg);
                subtitle.setTooltipText(item.entry.app.pkg);
                count.setText(item.detail);
                more.setContentDescription(activity.getString(R.string.actions_for, Ui.bidi(activity, item.title)));
                more.setTooltipText(activity.getString(R.string.app_actions));
                // The popup is built on each tap with two actions: add another clone of this app,
                // or open its detail screen.
                more.setOnClickListener(v -> {
                    PopupMenu p = new PopupMenu(activity, more);
                    p.getMenu().add(R.string.add_another_clone).setOnMenuItemClickListener(i -> {
                        AddClone.chooseProfile(activity, item.entry.app); return true; });
                    p.getMenu().add(R.string.app_details).setOnMenuItemClickListener(i -> {
                        activity.startActivity(new android.content.Intent(activity, AppDetailActivity.class)
                                .putExtra(AppDetailActivity.EXTRA_PKG, item.entry.app.pkg));
                        return true; });
                    p.show();
                });
            } else if (item.kind == INSTANCE || item.kind == APP_INSTANCE) {
                // Open and overflow actions for both instance kinds are wired by AppControls.
                AppControls.bind(activity, item.entry, item.profile, open, more);
            } else if (item.kind == PROFILE) {
                // The labels area becomes the tap target for opening the profile, with a minimum
                // height of 48dp.
                subtitle.setText(item.detail); labels.setBackground(Ui.selectable(activity));
                labels.setMinimumHeight(Ui.dp(activity, 48));
                labels.setContentDescription(activity.getString(R.string.view_apps_in_profile,
                        Ui.bidi(activity, item.title), item.detail));
                labels.setOnClickListener(v -> ProfileControls.open(activity, item.profile));
                more.setContentDescription(activity.getString(R.string.actions_for,
                        Inventory.location(activity, item.profile)));
                more.setTooltipText(activity.getString(R.string.profile_actions));
                more.setOnClickListener(v -> ProfileControls.menu(activity, item.profile, more));
            }
        }
    }

    /**
     * Immutable row model; key and kind identify a row across show() calls, and entry and profile
     * are null where the kind has none.
     */
    static final class Item {
        final int kind; final String key; final String title; final String detail;
        final Inventory.Entry entry; final Inventory.Profile profile;

        private Item(int kind, String key, String title, String detail, Inventory.Entry entry, Inventory.Profile profile) {
            this.kind = kind; this.key = key; this.title = title; this.detail = detail; this.entry = entry; this.profile = profile;
        }
        static Item heading(Context c, Inventory.Entry entry) {
            // Detail is the plural clone count from the number of profiles in the entry.
            return new Item(HEADING, "app:" + entry.app.pkg, entry.app.label,
                    c.getResources().getQuantityString(R.plurals.clone_count, entry.profiles.size(), entry.profiles.size()), entry, null);
        }
        static Item instance(Context c, Inventory.Entry entry, Inventory.Profile profile, boolean prominent) {
            String state = Inventory.state(c, profile, entry.app.pkg);
            String detail = prominent
                    ? c.getString(R.string.app_summary, state, Ui.bidi(c, entry.app.pkg))
                    : c.getString(R.string.instance_status, Integer.toString(profile.clone.id), state);
            // A prominent instance shows the app label with state and package; otherwise it shows
            // the clone name with clone id and state, and the key joins clone id, serial and
            // package.
            return new Item(prominent ? APP_INSTANCE : INSTANCE,
                    "instance:" + profile.clone.id + ":" + profile.serial + ":" + entry.app.pkg,
                    prominent ? entry.app.label : profile.clone.name,
                    detail, entry, profile);
        }
        /**
         * Key combines clone id and serial, so a new profile that reuses a deleted one's id gets its
         * own row.
         */
        static Item profile(Context c, Inventory.Profile profile, int apps) {
            // Detail joins the clone id, running or stopped, and the plural app count.
            return new Item(PROFILE, "profile:" + profile.clone.id + ":" + profile.serial, profile.clone.name,
                    c.getString(R.string.profile_status, Integer.toString(profile.clone.id),
                            c.getString(profile.clone.running ? R.string.running : R.string.stopped),
                            c.getResources().getQuantityString(R.plurals.app_count, apps, apps)),
                    null, profile);
        }
        static Item empty(String title, String detail) {
            // Every empty row shares one key, so switching between empty messages rebinds the row
            // rather than replacing it.
            return new Item(EMPTY, "empty", title, detail, null, null);
        }
    }
}
