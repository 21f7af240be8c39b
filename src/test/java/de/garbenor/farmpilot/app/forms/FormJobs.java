package de.garbenor.farmpilot.app.forms;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;


/** Steps the form, photo, delivery-note and print job tests share: start and log in, open a task's details, read the server. */
final class FormJobs {

    private FormJobs() {
    }

    /** Starts the app, logs in as driver and waits for the task set. */
    static AppHost startLoggedIn() throws Exception {
        return startLoggedIn(new AppHost());
    }

    static AppHost startLoggedIn(AppHost host) throws Exception {
        // Spinners select as on a device: the listener hears of a change at the next layout.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // External storage holds the public folders, as on a device (FileProvider's external-path).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        host.start();
        if (!host.login("driver", "secret")
                || !host.runUntil(FormJobs::tasksStored, 60000)) {
            throw new AssertionError("no task set after login");
        }
        host.closeTaskDataNotice(20000);
        return host;
    }

    /** True once the task set is stored (the parser reopens the database meanwhile). */
    private static boolean tasksStored() {
        try {
            return !DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().dao.loadAll().isEmpty();
        } catch (RuntimeException reopened) {
            return false;
        }
    }

    /** Opens the task list tab and taps the first task, as the user does; returns the details view. */
    /** Taps the photo button of the first task's details; the camera intent the app then starts. */
    static android.content.Intent tapPhotoButton(AppHost host) throws Exception {
        View details = openFirstTaskDetails(host);
        while (org.robolectric.Shadows.shadowOf(host.activity()).getNextStartedActivity() != null) {
            // what the app started before (settings screens) is not this job's
        }
        details.findViewById(R.id.fotoButton).performClick();
        return org.robolectric.Shadows.shadowOf(host.activity()).getNextStartedActivity();
    }

    static View openFirstTaskDetails(AppHost host) throws Exception {
        FragmentActivity activity = (FragmentActivity) host.activity();
        activity.findViewById(R.id.list_tab).performClick();
        RecyclerView list = activity.findViewById(R.id.taskList_listView);
        if (!host.runUntil(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.status_imageview) != null;
        }, 15000)) {
            throw new AssertionError("task list shows no task");
        }
        list.getChildAt(0).performClick();
        host.runUntil(() -> activity.findViewById(R.id.deliveryNoteButton) != null
                && activity.findViewById(R.id.deliveryNoteButton).isShown(), 5000);
        return activity.findViewById(R.id.deliveryNoteButton).getRootView();
    }

    /**
     * Creates a delivery note for the first task through the task details' dialog (first address,
     * "Maize", 12.5 t) and waits for it on the device.
     */
    static void createNote(AppHost host) throws Exception {
        String tag = de.garbenor.farmpilot.app.deliverynote.CreateDeliveryNoteFragment.class.getName();
        if (!host.runUntil(() -> !de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml.getInstanceProductive()
                .getExtendedDeliveryNoteAddressDao().getAll().isEmpty(), 15000)) {
            throw new AssertionError("no delivery note addresses");
        }
        openFirstTaskDetails(host).findViewById(R.id.deliveryNoteButton).performClick();
        host.runUntil(() -> host.fragment(tag) != null && host.fragment(tag).getView() != null, 5000);
        View form = host.fragment(tag).getView();
        ((android.widget.Spinner) form.findViewById(R.id.addressSuggestions)).setSelection(1);
        host.runUntil(() -> ((android.widget.TextView) form.findViewById(R.id.letterhead)).length() > 0, 5000);
        ViewGroup grid = form.findViewById(R.id.fruitFilterGrid);
        ((de.garbenor.farmpilot.app.tasks.filter.FilterEditText) grid.getChildAt(0)).setText("Maize");
        ((de.garbenor.farmpilot.app.tasks.filter.FilterEditText) grid.getChildAt(1)).setText("12,5");
        ((de.garbenor.farmpilot.app.tasks.filter.FilterEditText) grid.getChildAt(2)).setText("t");
        form.findViewById(R.id.saveDeliveryNoteButton).performClick();
        if (!host.runUntil(() -> host.fragment(tag) == null, 30000)) {
            throw new AssertionError("delivery note not created");
        }
    }

    /**
     * From the task details, opens the task's measure form overview, presses create and picks the
     * template with the name from the list; returns the editor's form root once built.
     */
    static View openNewForm(AppHost host, String templateName) throws Exception {
        if (!host.runUntil(() -> {
            try {
                return de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml.getInstanceProductive()
                        .getExtendedMeasureFormTemplateDao().getAll().stream().anyMatch(t -> templateName.equals(t.getName()));
            } catch (RuntimeException notYetOpen) {
                return false;
            }
        }, 60000)) {
            throw new AssertionError("no template " + templateName);
        }
        openFirstTaskDetails(host).findViewById(R.id.buttonOpenMeasureFormOverview).performClick();
        String overview = de.garbenor.farmpilot.app.measureform.MeasureFormOverviewFragment.TAG;
        host.runUntil(() -> host.fragment(overview) != null && host.fragment(overview).getView() != null, 5000);
        host.fragment(overview).getView().findViewById(R.id.measure_form_overview_create).performClick();
        host.runUntil(() -> false, 500);
        if (de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml.getInstanceProductive()
                .getExtendedMeasureFormTemplateDao().getAllSelectableGenericMeasureFormTemplates().size() > 1) {
            pickListItem(org.robolectric.shadows.ShadowDialog.getLatestDialog(), templateName);
        }
        String editor = de.garbenor.farmpilot.app.measureform.MeasureFormEditorFragment.class.getName();
        if (!host.runUntil(() -> host.fragment(editor) != null && host.fragment(editor).getView() != null, 5000)) {
            throw new AssertionError("no measure form editor");
        }
        return host.fragment(editor).getView().findViewById(R.id.measure_form_editor_root);
    }

    /** Grants the camera and storage permissions and installs a camera app that takes ACTION_IMAGE_CAPTURE. */
    static void installCamera(AppHost host) {
        org.robolectric.Shadows.shadowOf(host.app).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        android.content.ComponentName camera = new android.content.ComponentName("com.example.camera", "com.example.camera.Capture");
        org.robolectric.Shadows.shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(camera);
        android.content.IntentFilter captures = new android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        captures.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        org.robolectric.Shadows.shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(camera, captures);
    }

    /** Taps the item with the text in the dialog's list. */
    static void pickListItem(android.app.Dialog dialog, String text) {
        android.widget.ListView list = find(dialog.getWindow().getDecorView(), android.widget.ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                org.robolectric.Shadows.shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no list item " + text);
    }

    /** The views under root with the id, in layout order. */
    static java.util.List<View> all(View root, int id, java.util.List<View> into) {
        if (root.getId() == id) into.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all(((ViewGroup) root).getChildAt(i), id, into);
            }
        }
        return into;
    }

    /** Picks the navigation drawer's entry with the text, as the user does. */
    static void drawerEntry(AppHost host, int textId) {
        android.widget.ListView drawer = host.activity().findViewById(R.id.drawer_list_primary);
        String text = host.app.getString(textId);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (text.equals(String.valueOf(drawer.getItemAtPosition(i)))) {
                org.robolectric.Shadows.shadowOf(drawer).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + text);
    }

    /** Clicks the first shown view under root whose text is text. */
    static void clickText(View root, String text) {
        View view = findText(root, text, true);
        if (view == null) throw new AssertionError("no view with text " + text);
        view.performClick();
    }

    /** True when a view under root shows the text. */
    static boolean hasText(View root, String text) {
        return findText(root, text, false) != null;
    }

    private static View findText(View root, String text, boolean clickable) {
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())
                && (!clickable || root.isClickable())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findText(((ViewGroup) root).getChildAt(i), text, clickable);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The first view of the class under root, or null. */
    static <V extends View> V find(View root, Class<V> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V v = find(((ViewGroup) root).getChildAt(i), cls);
                if (v != null) return v;
            }
        }
        return null;
    }
}
