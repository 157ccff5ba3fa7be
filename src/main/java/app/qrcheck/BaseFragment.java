/*
 * A base fragment that gives subclasses their host activity as a MainActivity.
 */
package app.qrcheck;

import androidx.fragment.app.Fragment;

import com.MainActivity;

/** A fragment of MainActivity. */
public abstract class BaseFragment extends Fragment {

    public MainActivity getHostActivity() {
        // getActivity returns null while the fragment is detached, so this returns null then. A
        // host of another type makes the cast throw ClassCastException.
        return (MainActivity) getActivity();
    }
}
