/*
 * Handles a component whose device type the app does not know: it shows the raw type code and any
 * remark, and offers two actions through onClick. sendInfoEmail gathers the type code, the user's
 * chosen type and details, and facts about the device and app into a message, then opens a chooser
 * of mail apps to send it. useAsComponent instead overwrites the component's device type with the
 * one picked in the use-as spinner and puts the matching screen into the detail container. Both
 * actions read views set up in inflateContent, so they depend on it having run.
 */
package com.dalvivik.android.smarthome.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.settings.AppSettings;
import com.dalvivik.android.smarthome.protocol.hdl.Config;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache.ConfigLoadListener;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import lib.common.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class UnknownComponentFragment extends ComponentFragment implements ComponentConfigCache.ConfigLoadListener, View.OnClickListener {

    private static final Logger LOG = Logger.getLogger(UnknownComponentFragment.class.getSimpleName(), Log.INFO);

    protected Spinner componentTypeSpinner;
    protected EditText detailsEdit;
    protected Spinner useAsSpinner;
    protected EditText remarkEdit;

    public static Fragment newInstance(Bundle arguments) {
        Fragment fragment = new UnknownComponentFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static Fragment create(HdlComponent component, int databaseId) {
        return newInstance(ComponentFragment.componentArguments(component, 0, databaseId));
    }

    /**
     * Config notifications change nothing on this screen.
     */
    @Override
    public void configLoaded(Config config, String key, ConfigLoadListener.ConfigSource source) {
    }

    @Override
    protected int refreshInterval() {
        return -1;
    }

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_unknown_component, container, false);

        componentTypeSpinner = rootView.findViewById(R.id.spinner_component_type);

        // Both spinners are filled from string-array resources. The order of the
        // use_as_component_types entries must match the positions that useAsComponent switches on.
        ArrayAdapter<CharSequence> adapterComponent = ArrayAdapter.createFromResource(getActivity(), R.array.component_types, android.R.layout.simple_spinner_item);
        adapterComponent.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        componentTypeSpinner.setAdapter(adapterComponent);

        useAsSpinner = rootView.findViewById(R.id.spinner_use_as);

        ArrayAdapter<CharSequence> adapterUseAs = ArrayAdapter.createFromResource(getActivity(), R.array.use_as_component_types, android.R.layout.simple_spinner_item);
        adapterUseAs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        useAsSpinner.setAdapter(adapterUseAs);

        rootView.findViewById(R.id.button_use).setOnClickListener(this);
        rootView.findViewById(R.id.button_send).setOnClickListener(this);

        TextView componentTypeCode = rootView.findViewById(R.id.textView_component_type_code);
        // The device type is shown in decimal here; the report built in sendInfoEmail also gives
        // its hex form.
        componentTypeCode.setText(component.getDeviceType()+"");

        String remark = component.getRemark();

        remarkEdit = rootView.findViewById(R.id.editText_remark);
        // A null or blank remark hides both the field and its label, and sendInfoEmail uses that
        // GONE state to leave the remark out of the report.
        if (remark != null && !"".equals(remark.trim())) {
            remarkEdit.setText(remark);
        }
        else {
            rootView.findViewById(R.id.textView_remark_label).setVisibility(View.GONE);
            remarkEdit.setVisibility(View.GONE);
        }

        detailsEdit = rootView.findViewById(R.id.editText_details);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons registered in inflateContent reach this method; any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.button_use:
                useAsComponent();
                break;
            case R.id.button_send:
                sendInfoEmail();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.verbose("onCreate()");
    }

    protected void sendInfoEmail() {

        StringBuilder messageBuilder = new StringBuilder();

        // getActivity() must return an attached activity here, since it is also used to start the
        // chooser at the end.
        PackageManager packageManager = getActivity().getPackageManager();
        // If the package lookup fails, the version stays empty and the subject ends with a
        // trailing space.
        String appVersion = "";
        if (packageManager != null) {
            try {
                PackageInfo packageInfo = null;
                if (Activity.class.getPackage() != null) {
                    packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                }
            }
            catch (PackageManager.NameNotFoundException e) {
            }
        }

        // The type code is written in decimal and as four hex digits of its low 16 bits; for
        // example, 600 is written as 600 / 0x0258.
        messageBuilder.append("Component type code: ").append(component.getDeviceType())
                .append(" / 0x").append(String.format("%04X", component.getDeviceType() & 0xFFFF))
                .append("\n");

        if (remarkEdit.getVisibility() != View.GONE) {
            messageBuilder.append("Remark: ").append(remarkEdit.getText())
                    .append("\n");
        }

        // getSelectedItem gives the chosen entry of the component_types array, and the details
        // line is included even when the field is empty.
        messageBuilder.append("Component type: ").append(componentTypeSpinner.getSelectedItem()).append("\n")
                .append("More details: ").append(detailsEdit.getText()).append("\n")
                .append("\n")
                .append("Android version: ").append(Build.VERSION.RELEASE).append("\n")
                .append("Model: ").append(Build.MODEL).append("\n")
                .append("Device: ").append(Build.DEVICE).append("\n")
                .append("Brand: ").append(Build.BRAND).append("\n")
                .append("Locale: ").append(Locale.getDefault()).append("\n")
                .append("App charset: ").append(AppSettings.getInstance(getContext().getApplicationContext()).getCharset()).append("\n");

        // The mailto: SENDTO intent is used only as a selector. It limits the chooser to mail
        // apps, while the SEND_MULTIPLE intent carries the address, subject and text (as the list of
        // texts that SEND_MULTIPLE reads).
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));

        final Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{"app-support@mail.example"});
        String subject = "Unrecognized component in Smart Home "+appVersion;
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putCharSequenceArrayListExtra(Intent.EXTRA_TEXT,
                new ArrayList<CharSequence>(Collections.singletonList(messageBuilder.toString())));

        send.setSelector( emailIntent);
        // createChooser makes the user pick an app each time, titled Send info, instead of going
        // straight to a default app.
        getActivity().startActivity(Intent.createChooser(send, "Send info"));
    }

    protected void useAsComponent() {

        Fragment detailFragment = null;

        // Each spinner position sets a fixed device type on the shared component object before the
        // matching fragment is built from it, so the new screen sees the changed type. Any other
        // position, including INVALID_POSITION when nothing is selected, returns with the
        // component unchanged.
        switch (useAsSpinner.getSelectedItemPosition()) {

            case 0:
                component.setDeviceType(162);
                detailFragment = DlpPagerFragment.newInstanceForComponent(component, databaseId);
                break;

            case 1:
                component.setDeviceType(600);
                detailFragment = DimmerFragment.newInstanceForComponent(component, databaseId);
                break;

            case 2:
                component.setDeviceType(234);
                detailFragment = IpInfoFragment.newInstance(component, databaseId);
                break;

            case 3:
                component.setDeviceType(32);
                detailFragment = IpModuleConfigFragment.newInstance(component, databaseId);
                break;

            case 4:
                component.setDeviceType(2024);
                detailFragment = TouchPanelFragment.newInstance(component, databaseId);
                break;

            case 5:
                component.setDeviceType(312);
                detailFragment = PirLuxFragment.newInstanceForComponent(component, databaseId);
                break;

            case 6:
                component.setDeviceType(321);
                detailFragment = SwitchSingleFragment.newInstanceForComponent(component, databaseId);
                break;

            case 7:
                component.setDeviceType(705);
                detailFragment = CurtainControllerFragment.newInstanceForComponent(component, databaseId);
                break;

            default:
                return;
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The chosen screen replaces whatever fragment is in component_detail_container; commit
        // schedules the change rather than running it at once.
        transaction.replace(R.id.component_detail_container, detailFragment);
        transaction.commit();
    }
}
