/*
 * Holds one question entry as fixed string slots plus its owning UserQuestion.
 */
package net.belvano.subhashbhardwaj;

class QuestionRow {
    final UserQuestion owner;
    String[] values;

    QuestionRow(UserQuestion uq) {
        this.owner = uq ;
        this.values = new String[15];
    }
}
