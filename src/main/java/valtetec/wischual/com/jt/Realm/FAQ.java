/*
 * Stores a question and answer pair as one Realm row keyed by id, so writing a pair with an
 * existing id replaces both texts.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for one question and its answer.
 */
public class FAQ extends RealmObject
{
    @PrimaryKey
    private long id;
    private String question;
    private String answer;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
