/*
 * Pairs the view and the presenter of the critical report page. The presenter fetches the AI
 * prejudgement for a file and the glossary text for a word. The view receives each result through
 * its own success callback.
 */
package com.norvorix.ecg4gheart.app.report.detail;

import com.norvorix.ecg4gheart.common.BasePresenter;
import com.norvorix.ecg4gheart.common.BaseView;
import com.norvorix.ecg4gheart.model.CriticalInfo;

public interface CriticalContract {

    interface View extends BaseView<Presenter> {
        void getAIPrejudgeSuccess(CriticalInfo criticalInfo);

        void glossarySuccess(String title, String content);
    }

    abstract class Presenter extends BasePresenter<View> {
        public Presenter(View baseView) {
            super(baseView);
        }

        /**
         * Package-private, so only classes in this package can start these requests.
         */
        abstract void getAIPrejudge(String userId, String fileName);

        abstract void glossary(String field, String word);
    }
}
