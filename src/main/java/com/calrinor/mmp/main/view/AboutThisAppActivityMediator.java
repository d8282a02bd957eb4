/*
 * Sets up the About screen of AboutThisAppActivity: it fills in the version label and the two
 * legal-text links, and attaches click handlers to six icons. Each handler first records the click
 * through sendClick with a string-resource label. Most handlers then open a URL with ACTION_VIEW.
 * The contact handler instead asks whether to include system logs and passes the answer to
 * Util.sendMessage. All of this happens inside the constructor through initLayout, so the
 * activity's layout must already be inflated when the mediator is created.
 */
package com.calrinor.mmp.main.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.main.AboutThisAppActivity;
import com.calrinor.mmp.util.Util;

import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class AboutThisAppActivityMediator  extends Mediator {
    ManageMyPainHelper appHelper;
    String appVersion;

    public AboutThisAppActivityMediator(String mediatorName, Object viewComponent) {
        super(mediatorName, viewComponent);
        // The Application is cast to ManageMyPainHelper, so the app's Application class must be
        // that type or this throws ClassCastException.
        appHelper = (ManageMyPainHelper) getActivity().getApplication();
        try {
            // If the package lookup fails, appVersion stays null, and the concatenation in
            // initLayout then shows the label followed by the text "null".
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // findViewById here returns null if the activity has not yet set its content view, and the
        // calls that follow would then throw.
        initLayout();
    }

    public AboutThisAppActivity getActivity() {
        return (AboutThisAppActivity) viewComponent;
    }

    private void initLayout() {
        ImageView update_app_iv = (ImageView) getActivity().findViewById(R.id.update_app_iv);
        ImageView rate_this_app_iv = (ImageView) getActivity().findViewById(R.id.rate_this_app_iv);
        ImageView faq_iv = (ImageView) getActivity().findViewById(R.id.faq_iv);
        ImageView features_iv = (ImageView) getActivity().findViewById(R.id.features_iv);
        ImageView user_guide_iv = (ImageView) getActivity().findViewById(R.id.user_guide_iv);
        ImageView contact_us_iv = (ImageView) getActivity().findViewById(R.id.contact_us_iv);
        TextView privacy_policy = (TextView) getActivity().findViewById(R.id.privacy_policy);
        TextView end_user_license = (TextView) getActivity().findViewById(R.id.end_user_license);

        // LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps; without
        // it, the links render but do nothing.
        privacy_policy.setMovementMethod(LinkMovementMethod.getInstance());
        end_user_license.setMovementMethod(LinkMovementMethod.getInstance());

        // The URL resource is inserted as a format argument into the text resource, and the
        // resulting string is parsed as HTML so that the URL appears as a link.
        privacy_policy.setText(Html.fromHtml(getActivity().getString(R.string.privacy_policy, getActivity().getString(R.string.privacy_policy_url))));
        end_user_license.setText(Html.fromHtml(getActivity().getString(R.string.user_agreement, getActivity().getString(R.string.user_agreement_url))));

        TextView version_tv = (TextView) getActivity().findViewById(R.id.version_tv);
        // The version name is appended directly to the label resource, so any separator has to be
        // part of the label string.
        version_tv.setText(appHelper.getString(R.string.version_label)+ appVersion);

        update_app_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManageMyPainHelper.getInstance().sendClick(getActivity(), getActivity().getString(R.string.ga_update_app));
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The update and rate handlers open the same market URL from the helper; only the
                // analytics label differs between them.
                i.setData(Uri.parse(appHelper.getMarketUrl()));
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // URL; the user is told so.
                try {
                    getActivity().startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.about_no_app, Toast.LENGTH_SHORT).show();
                }
            }
        });

        rate_this_app_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManageMyPainHelper.getInstance().sendClick(getActivity(), getActivity().getString(R.string.ga_rate_app));
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(appHelper.getMarketUrl()));
                try {
                    getActivity().startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.about_no_app, Toast.LENGTH_SHORT).show();
                }
            }
        });

        faq_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManageMyPainHelper.getInstance().sendClick(getActivity(), getActivity().getString(R.string.ga_faq));
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The FAQ, features and user-guide URLs come from string resources and are opened
                // in whichever installed app handles ACTION_VIEW for them.
                i.setData(Uri.parse(appHelper.getString(R.string.faq_url)));
                getActivity().startActivity(i);
            }
        });

        features_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManageMyPainHelper.getInstance().sendClick(getActivity(), getActivity().getString(R.string.ga_features));
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(appHelper.getString(R.string.feature_url)));
                getActivity().startActivity(i);
            }
        });

        user_guide_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManageMyPainHelper.getInstance().sendClick(getActivity(), getActivity().getString(R.string.ga_user_guide));
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(appHelper.getString(R.string.user_guide_url)));
                getActivity().startActivity(i);
            }
        });

        contact_us_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManageMyPainHelper.getInstance().sendClick(getActivity(), getActivity().getString(R.string.ga_contact_us));
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                // Yes passes true and No passes false to Util.sendMessage; that flag is the answer
                // to the include_system_logs question, and both choices send the message.
                dialog.setMessage(appHelper.getString(R.string.include_system_logs))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Util.sendMessage(true, getActivity(), appHelper, null);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Util.sendMessage(false, getActivity(), appHelper, null);
                            }
                        }).show();

            }
        });
    }
}
