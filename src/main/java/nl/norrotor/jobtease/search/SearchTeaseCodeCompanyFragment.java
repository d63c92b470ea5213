package nl.norrotor.jobtease.search;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.view.FontTextView;

/**
 * The company name and logo shown at the start of the code flow (company_fragment).
 */
public class SearchTeaseCodeCompanyFragment extends Fragment {
    private FontTextView mCompanyText;
    private ImageView mImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_tease_code_company, container, false);
        mCompanyText = (FontTextView) v.findViewById(R.id.company);
        mImageView = (ImageView) v.findViewById(R.id.imageView);
        return v;
    }

    public void updateCompanyName(String companyName) {
        mCompanyText.setText(companyName);
    }

    /**
     * A null logo leaves the image as it is.
     */
    public void updateLogo(Bitmap logo) {
        if (logo != null) {
            mImageView.setImageBitmap(logo);
        }
    }
}
