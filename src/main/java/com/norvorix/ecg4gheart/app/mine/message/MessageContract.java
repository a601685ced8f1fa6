/*
 * Defines the two-way contract for the message screen: the presenter loads pages and changes read
 * state, and the view receives the results through its two success callbacks.
 */
package com.norvorix.ecg4gheart.app.mine.message;

import com.norvorix.ecg4gheart.common.BasePresenter;
import com.norvorix.ecg4gheart.common.BaseView;
import com.norvorix.ecg4gheart.model.MessageModel;

import java.util.List;

public interface MessageContract {
    interface View extends BaseView<Presenter> {
        void loadMessageSuccess(int total, List<MessageModel> list);

        void messageStateSuccess(MessageModel model, String userId);
    }

    /**
     * Its abstract methods are package-private, so only classes in this package can call or
     * implement them.
     */
    abstract class Presenter extends BasePresenter<View> {

        //传入具体消息对象且 userId 为空时，将该条消息置为已读；消息对象为空并传入 userId 时，将所有消息置为已读
        abstract void messageState(MessageModel model, String userId);

        abstract void appMessagePage(String userId, int pageIndex);

        public Presenter(View baseView) {
            super(baseView);
        }
    }
}
