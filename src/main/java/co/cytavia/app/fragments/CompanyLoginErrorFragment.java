/*
 * Supplies the screen for a failed company login by inflating the frag_login_error layout; it
 * holds no state and adds no behaviour of its own on attach.
 */
package co.cytavia.app.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.cytavia.app.R;

public class CompanyLoginErrorFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves it to the fragment manager to add the view to the
        // container.
        return inflater.inflate(R.layout.frag_login_error, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }
}
