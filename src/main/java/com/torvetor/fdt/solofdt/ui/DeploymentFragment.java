/*
 * Home tab view with two buttons bound through xUtils @Event annotations, which become active once
 * onCreateView injects the layout. The overview button switches the hosting MainActivity to tab 1.
 * The spread button checks stored data and the current operator, then opens either the map or the
 * list deployment screen, or shows a toast explaining why it cannot.
 */
package com.torvetor.fdt.solofdt.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torvetor.fdt.solofdt.DeploymentDbHelper;
import com.torvetor.fdt.solofdt.MyApp;
import com.torvetor.fdt.solofdt.R;

import java.util.HashMap;

import kotlin.text.StringsKt;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

@ContentView(R.layout.deployment_view)
public final class DeploymentFragment extends Fragment {
    private HashMap viewCache;

    @Event(R.id.overview)
    private final void overviewClick(View view) {
        // The cast assumes the fragment is hosted by MainActivity; any other host throws
        // ClassCastException.
        MainActivity mainActivity = (MainActivity)getActivity();

        mainActivity.setCurrentTab(1);
    }

    /**
     * Opening the next screen needs at least one stored deployment and an operator that is
     * neither null nor empty. isDeployOnMap picks the map screen over the list
     * screen.
     */
    @Event(R.id.spread)
    private final void spreadClick(View view) {
        DeploymentDbHelper instance = DeploymentDbHelper.holder.getInstance();

        Context context;
        int messageId;

        // A non-null first record is taken to mean at least one deployment is stored.
        if (instance.findFirstDeployment() != null) {
            if (((MyApp.Companion.getOperator() == null) || StringsKt.equals(MyApp.Companion.getOperator(), "", false))) {
                context = this.getActivity();
                messageId = R.string.operator_empty_error;
            }
            else {
                // isDeployOnMap is read at click time, so a change to it applies on the next tap.
                Intent intent = MyApp.Companion.isDeployOnMap() ? new Intent(getActivity(), DeployMapActivity.class) : new Intent(getActivity(), DeploymentActivity.class);
                startActivity(intent);
                return;
            }
        }
        else {
            context = this.getActivity();
            messageId = R.string.no_data;
        }
        // Both failure branches share this toast.
        Toast.makeText(context, getString(messageId), Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflates the layout named in @ContentView and binds the @Event methods. Without this
        // call neither button reacts.
        return x.view().inject(this, layoutInflater, viewGroup);
    }

    public void clearViewCache() {
        // The null check lets this run safely when no cache was ever created.
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}
