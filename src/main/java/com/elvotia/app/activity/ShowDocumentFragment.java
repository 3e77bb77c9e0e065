package com.elvotia.app.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.elvotia.app.model.Page;
import com.syrivo.document.scanner.R;

/**
 * Display a page.
 */

public class ShowDocumentFragment extends Fragment {
    private static final String BUNDLE_PAGE = "Page";

    private Page Page = null;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ShowDocumentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_pager, container, false);
        // A page set with setPage takes precedence; the saved one is used only when none was set.
        if (savedInstanceState != null && this.Page == null && savedInstanceState.containsKey(BUNDLE_PAGE)) {
            this.Page = savedInstanceState.getParcelable(BUNDLE_PAGE);
        }
        // Without a page the layout is returned with an empty image view.
        if (this.Page != null) {
            SubsamplingScaleImageView subsamplingScaleImageView = (SubsamplingScaleImageView) rootView.findViewById(R.id.imageView);
            subsamplingScaleImageView.setImage(
                    ImageSource.uri(
                            Uri.parse(
                                    new StringBuilder("file://")
                                            .append(Page.absoluteResultImagePath().getAbsolutePath())
                                            .toString()
                            )
                    )
            );
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page is saved only while the view exists; if it is not saved, a recreated fragment
        // shows nothing unless setPage is called again.
        if (this.getView() != null) {
            outState.putParcelable(BUNDLE_PAGE, this.Page);
        }
    }

    public void setPage(Page page) {
        // Only stores the page; the image appears only if this is called before onCreateView,
        // since later calls do not reload the view.
        this.Page = page;
    }
}
