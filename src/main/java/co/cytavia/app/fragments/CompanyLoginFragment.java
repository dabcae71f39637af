/*
 * Shows a company-name field and a login button, and passes the typed name to the host activity on
 * each button click. The host must implement OnLoginListener, which onAttach checks by casting.
 * focus() works only once onCreateView has run.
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
import android.widget.Button;
import android.widget.EditText;

import co.cytavia.app.R;

public class CompanyLoginFragment extends Fragment {
    /**
     * Set in onAttach, so it is non-null whenever the button can be clicked.
     */
    OnLoginListener listener;

    /**
     * getView() returns null before onCreateView and after the view is destroyed, so call this
     * only while the view exists.
     */
    public void focus() {
        EditText elem = getView().findViewById(R.id.companyname);
        elem.setFocusableInTouchMode(true);
        elem.requestFocus();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_login_login, container, false);
        final EditText companyname = view.findViewById(R.id.companyname);
        // The field starts empty every time the view is built.
        companyname.setText("");

        Button loginButton = view.findViewById(R.id.loginbutton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The raw text is passed as typed: it is neither trimmed nor checked, so it may be
                // empty.
                listener.onLogin(companyname.getText().toString());
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface fails here, with a message naming it.
        try {
            listener = (OnLoginListener) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLoginListener");
        }
    }

    public interface OnLoginListener {
        public void onLogin(String companyName);
    }
}
