/*
 * Declares callbacks, each taking one Memo, to star, archive or secure it, undo those, duplicate
 * it, or assign tags.
 */
package com.ralvatec.newmemo.util;

import com.ralvatec.newmemo.model.Memo;

public interface UpdateDBInterface {
    void star(Memo memo);

    void archive(Memo memo);

    void secure(Memo memo);

    void removeSecure(Memo memo);

    void removeArchive(Memo memo);

    void removeStar(Memo memo);

    void duplicateMemo(Memo memo);

    void assignTagFromAdapter(Memo memo);
}
