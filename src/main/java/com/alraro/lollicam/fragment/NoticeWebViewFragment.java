package com.alraro.lollicam.fragment;

/**
 * A web notice page. Its arguments are the page, "KeyWebLink", and the notice id, "KeyNoticeId".
 */
public class NoticeWebViewFragment extends WebFragment {

    @Override
    protected String getUrl() {
        return getArguments().getString("KeyWebLink");
    }
}
