package RNA;

public class RNA_2 {

    /**
     * Fills dp for rows i..j of seq1 against columns k..l of seq2, walking each sequence in circle
     * order. Linear components are scored cell by cell. Paired components are scored through
     * recursive sub-alignments whose results are cached in dpT, dpPrev and dpDiag. Traceback codes
     * go to back, back1, back2 and back3. Q is the cost charged per gapped base, and the return
     * value is dp[j][l].
     */
    private static double motifDetector(RNA_2 seq1, int i, int j, RNA_2 seq2, int k, int l, double[][] dp, double[][] dpPrev, double[][] dpT, double[][] dpDiag, byte[][] back, byte[][] back1, byte[][] back2, byte[][] back3, boolean cyclic, Matcher matcher, double Q) {
        int row = i;
        int prevRow = row;
        // For a single-row range that has a circle predecessor, that predecessor row serves as the
        // boundary the first row builds on.
        if ((i == j) && (seq1.beforeAlongCircle(i) != -1)) {
            prevRow = seq1.beforeAlongCircle(i);
        }
        // getComponent encodes either one linear position (below seqLength) or a pair of positions
        // packed as (start + 1) * seqLength + end. With seqLength 10, component 35 decodes to
        // rowStart 5 (35 % 10) and rowStart2 2 (35 / 10 - 1). Any value below seqLength is used as
        // it is for both.
        int rEnd = seq1.getComponent(row);
        int rowStart, rowStart2;
        if (rEnd < seq1.seqLength()) {
            rowStart = rEnd;
            rowStart2 = rEnd;
        } else {
            rowStart = rEnd % seq1.seqLength();
            rowStart2 = rEnd / seq1.seqLength() - 1;
        }
        do {
            if (rEnd < seq1.seqLength()) { // row is in the linear section
                int column = k;
                int prevColumn = column;
                // This is the same rule for a single-column range in seq2.
                if ((k == l) && (seq2.beforeAlongCircle(k) != -1)) {
                    prevColumn = seq2.beforeAlongCircle(k);
                }
                int cEnd = seq2.getComponent(column);
                int columnStart, columnStart2;
                if (cEnd < seq2.seqLength()) {
                    columnStart = cEnd;
                    columnStart2 = cEnd;
                } else {
                    columnStart = cEnd % seq2.seqLength();
                    columnStart2 = cEnd / seq2.seqLength() - 1;
                }
                do {
                    if (cEnd < seq2.seqLength()) { // column is in the linear section
                        double s;
                        // Without a matcher, the class's own baseMatch scores the pair.
                        if (matcher == null) {
                            s = baseMatch(seq1.getBaseBond(row), seq2.getBaseBond(column));
                        } else {
                            s = matcher.baseMatch(seq1.getBaseBond(row), seq2.getBaseBond(column));
                        }
                        double valid1;
                        // The first row or first column of the range has no earlier cell to
                        // extend. Its score is built from the leading bases instead of being read
                        // from dp.
                        if (((prevRow == i) && (i == j)) || ((prevColumn == k) && (k == l))
                                || ((row == i) && (i != j)) || ((column == k) && (k != l))) { // considering option of query completely competing with target at the point or vise versa
                            // rowStart2 of 0 means the row component starts at position 0 of seq1.
                            // No leading bases exist, so only the match score counts.
                            if (rowStart2 == 0) {
                                valid1 = s;
                            } else {
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s1;
                                if (start1 < seq1.seqLength()) {
                                    s1 = start1;
                                } else {
                                    s1 = start1 / seq1.seqLength() - 1;
                                }
                                int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                int start22;
                                if (start2 < seq2.seqLength()) {
                                    start22 = start2;
                                } else {
                                    start22 = start2 / seq2.seqLength() - 1;
                                }
                                int s0 = 0;
                                for (int x = s1; x < rowStart2; x++) { // counting number of "n" bases to not overcount for alignment
                                    if (seq1.getBase(x).equals("n")) {
                                        s0++;
                                    }
                                }
                                // The leading bases of both sequences are charged at Q each. Only
                                // seq1's "n" bases are left out. For example, with s1 = 3 and
                                // rowStart2 = 7 and one "n" among positions 3..6, seq1 contributes
                                // (7 - 3 - 1) = 3 gaps.
                                valid1 = s + (rowStart2 - s1 - s0 + columnStart2 - start22) * Q;
                            }
                        } else {
                            valid1 = s + dp[prevRow][prevColumn];
                        }
                        double valid2; // score of "-" matching row
                        // In the first column of the range, the row is charged for every seq1 base
                        // from the circle start through this component's end, minus the "n" bases.
                        // For example, s1 = 2 and s2 = 5 with no "n" gives 4 * Q, plus one Q for
                        // the column base unless that base is "n".
                        if (((prevColumn == k) && (k == l)) || ((column == k) && (k != l))) { // option of gap opening
                            int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                            int s1;
                            if (start1 < seq1.seqLength()) {
                                s1 = start1;
                            } else {
                                s1 = start1 / seq1.seqLength() - 1;
                            }
                            int s2 = seq1.getComponent(row);
                            int s0 = 0;
                            for (int x = s1; x <= s2; x++) { // counting number of "n" bases to not overcount for alignment
                                if (seq1.getBase(x).equals("n")) {
                                    s0++;
                                }
                            }
                            // An "n" base in seq2 adds no gap cost, so aligning against it is
                            // free.
                            if (seq2.getBase(seq2.getComponent(column)).equals("n")) { // is it "n" nucleotide
                                valid2 = (s2 - s1 + 1 - s0) * Q;
                            } else {
                                valid2 = (s2 - s1 + 1 - s0) * Q + Q;
                            }
                        } else {
                            if (seq2.getBase(seq2.getComponent(column)).equals("n")) { // is it "n" nucleotide
                                valid2 = dp[row][prevColumn];
                            } else {
                                valid2 = dp[row][prevColumn] + Q;
                            }
                        }
                        double valid3;
                        // In the first row of the range, valid3 counts seq2 bases from the circle
                        // start through this column. This count does not subtract "n" bases.
                        if (((prevRow == i) && (i == j)) || ((row == i) && (i != j))) {
                            int s2 = seq1.getComponent(row);
                            if (rowStart2 == 0) {
                                if (seq1.getBase(s2).equals("n")) { // is it "n" nucleotide
                                    valid3 = 0d;
                                } else {
                                    valid3 = Q;
                                }
                            } else {
                                int s1;
                                int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                if (start2 < seq2.seqLength()) {
                                    s1 = start2;
                                } else {
                                    s1 = start2 / seq2.seqLength() - 1;
                                }
                                int s3 = seq2.getComponent(column);
                                if (seq1.getBase(s2).equals("n")) { // is it "n" nucleotide
                                    valid3 = (s3 - s1 + 1) * Q;
                                } else {
                                    valid3 = (s3 - s1 + 1) * Q + Q;
                                }
                            }
                        } else {
                            if (seq1.getBase(seq1.getComponent(row)).equals("n")) { // is it "n" nucleotide
                                valid3 = dp[prevRow][column];
                            } else {
                                valid3 = dp[prevRow][column] + Q;
                            }
                        }
                        /* assign maximum to the dp matrix */
                        dp[row][column] = Math.max(valid1, Math.max(valid2, valid3));
                        // Ties prefer the diagonal (1), then the gap in seq2 direction (2), then
                        // 3. Traceback reads these codes, so the order fixes which of several
                        // equal-scoring paths is reported.
                        if ((valid1 >= valid2) && (valid1 >= valid3)) {
                            back[row][column] = 1;
                        } else if (valid2 >= valid3) {
                            back[row][column] = 2;
                        } else {
                            back[row][column] = 3;
                        }
                        // columnStart keeps the end of the last processed column component. The
                        // circular checks compare it with columnStart2 to tell whether the next
                        // component follows on directly.
                        columnStart = cEnd;
                    } else { // if operation goes to the circular part
                        // The branch is taken when the paired column component does not start
                        // right after the previous one, and the range spans several columns or the
                        // alignment is cyclic. A single non-cyclic column falls to the cached path
                        // below.
                        if ((columnStart2 != columnStart + 1) && ((l != k) || cyclic)) {
                            int s3 = seq1.getComponent(row);
                            int s2 = seq2.getPairedBase(columnStart2);
                            double valid1;
                            // In the cyclic single-column case, the previous column is simply
                            // column - 1, not the circle predecessor.
                            if ((l == k) && cyclic) {
                                prevColumn = column - 1;
                                if (row == i) {
                                    if (rowStart2 != 0) {
                                        valid1 = (s2 - columnStart2 + 1) * Q;
                                        if (!seq1.getBase(s3).equals("n")) {
                                            valid1 += Q;
                                        }
                                    } else if (seq1.getBase(s3).equals("n")) {
                                        valid1 = 0d;
                                    } else {
                                        valid1 = Q;
                                    }
                                } else if (seq1.getBase(s3).equals("n")) {
                                    // dpT is indexed [column][row], so this reads the transposed
                                    // value of the previous row.
                                    valid1 = dpT[column][prevRow];
                                } else {
                                    valid1 = dpT[column][prevRow] + Q;
                                }
                            } else if (((prevRow == i) && (i == j)) || ((row == i) && (i != j))) {
                                if (rowStart2 != 0) {
                                    valid1 = (s2 - columnStart2 + 1) * Q;
                                    if (!seq1.getBase(s3).equals("n")) {
                                        valid1 += Q;
                                    }
                                } else if (seq1.getBase(s3).equals("n")) {
                                    valid1 = 0d;
                                } else {
                                    valid1 = Q;
                                }
                            } else if (seq1.getBase(s3).equals("n")) {
                                valid1 = dpT[column][prevRow];
                            } else {
                                valid1 = dpT[column][prevRow] + Q;
                            }
                            double valid2;
                            if (seq2.getBase(s2).equals("n")) {
                                valid2 = dp[row][prevColumn];
                            } else {
                                // Passing over a paired column costs two gaps, unless the paired
                                // partner base is "n".
                                valid2 = dp[row][prevColumn] + 2.0 * Q;
                            }
                            double max = Math.max(valid2, valid1);
                            dp[row][column] = max;
                            // The value is mirrored into dpT so that later rows of this column can
                            // read it through dpT[column][prevRow].
                            dpT[column][row] = max;
                            if (valid1 >= valid2) {
                                // back3 is indexed [column][row]. Code 12 marks valid1 and 11
                                // marks the gap across the pair.
                                back3[column][row] = 12;
                            } else {
                                back3[column][row] = 11;
                            }
                        } else {
                            if ((l == k) && (!cyclic)) {
                                prevColumn = seq2.beforeAlongCircle(column);
                            }
                            double valid1;
                            // A non-cyclic single column reuses the value cached in dpT rather
                            // than recursing. It adds the leading column gaps only when the row
                            // component does not start at position 0.
                            if ((l == k) && (!cyclic)) {
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s0;
                                if (start1 < seq1.seqLength()) {
                                    s0 = start1;
                                } else {
                                    s0 = start1 / seq1.seqLength() - 1;
                                }
                                if (s0 == 0) {
                                    valid1 = dpT[column][row];
                                } else {
                                    int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                    int s1;
                                    if (start2 < seq2.seqLength()) {
                                        s1 = start2;
                                    } else {
                                        s1 = start2 / seq2.seqLength() - 1;
                                    }
                                    valid1 = dpT[column][row] + (columnStart2 - s1) * Q;
                                }
                            } else {
                                int first = i;
                                if (i == j) {
                                    first = seq1.firstAlongCircle(row);
                                }
                                // temporarily load the transposed values into the column for the sub-alignment
                                double[] saved = new double[row - first + 1];
                                for (int x = 0; x < saved.length; x++) {
                                    saved[x] = dp[x + first][column];
                                    dp[x + first][column] = dpT[column][x + first];
                                }
                                // The sub-alignment covers the single row against columns
                                // prevColumn + 1 through column. It returns dp[row][column] as the
                                // recursion computed it. The outer assignment further down
                                // overwrites that cell, so the outer result wins.
                                valid1 = motifDetector(seq1, row, row, seq2, prevColumn + 1, column, dp, dpPrev, dpT, dpDiag, back, back1, back2, back3, cyclic, matcher, Q);
                                // dpT is stored before the leading-gap offset is added. The cached
                                // value therefore matches what the non-cyclic branch reads back
                                // and offsets by itself.
                                dpT[column][row] = valid1;
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s0;
                                if (start1 < seq1.seqLength()) {
                                    s0 = start1;
                                } else {
                                    s0 = start1 / seq1.seqLength() - 1;
                                }
                                if (s0 != 0) {
                                    int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                    int s1;
                                    if (start2 < seq2.seqLength()) {
                                        s1 = start2;
                                    } else {
                                        s1 = start2 / seq2.seqLength() - 1;
                                    }
                                    valid1 += (columnStart2 - s1) * Q;
                                }
                                // The column must be restored before dp[prevRow][column] is read
                                // for valid3 below. Otherwise the transposed values swapped in
                                // above would be scored as ordinary cells.
                                for (int x = 0; x < saved.length; x++) {
                                    dp[x + first][column] = saved[x];
                                }
                            }
                            int s2 = seq2.getPairedBase(columnStart2);
                            // Skipping the whole paired span costs one Q per base. For example,
                            // columnStart2 = 4 and s2 = 9 gives 6 * Q.
                            double valid2 = dp[row][prevColumn] + (s2 - columnStart2 + 1) * Q;
                            int s3 = seq1.getComponent(row);
                            double valid3;
                            if (((prevRow == i) && (i == j)) || ((row == i) && (i != j))) {
                                if (rowStart2 == 0) {
                                    if (seq1.getBase(s3).equals("n")) {
                                        valid3 = 0d;
                                    } else {
                                        valid3 = Q;
                                    }
                                } else {
                                    int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                    int s1;
                                    if (start2 < seq2.seqLength()) {
                                        s1 = start2;
                                    } else {
                                        s1 = start2 / seq2.seqLength() - 1;
                                    }
                                    if (seq1.getBase(s3).equals("n")) {
                                        valid3 = (s2 - s1 + 1) * Q;
                                    } else {
                                        valid3 = (s2 - s1 + 1) * Q + Q;
                                    }
                                }
                            } else if (seq1.getBase(s3).equals("n")) {
                                valid3 = dp[prevRow][column];
                            } else {
                                valid3 = dp[prevRow][column] + Q;
                            }
                            /* assign maximum to the dp matrix */
                            dp[row][column] = Math.max(valid2, Math.max(valid3, valid1));
                            // In this branch the codes differ from the linear case. Here 3 marks
                            // the sub-alignment, 2 marks valid3 and 1 marks valid2.
                            if ((valid1 >= valid2) && (valid1 >= valid3)) {
                                back[row][column] = 3;
                            } else if (valid3 >= valid2) {
                                back[row][column] = 2;
                            } else {
                                back[row][column] = 1;
                            }
                        }
                        // For an encoded component, only the end part (cEnd % seqLength) is kept
                        // for the contiguity check.
                        columnStart = cEnd % seq2.seqLength();
                    }

                    prevColumn = column;
                    // Columns advance along seq2's circle order, not by index. The loop stops at
                    // -1 or once past l, and it always runs at least once, even for k > l.
                    column = seq2.nextAlongCircle(column);
                    if (column != -1) {
                        cEnd = seq2.getComponent(column);
                        // Only columnStart2 is refreshed here. columnStart still holds the
                        // previous component's end for the contiguity check.
                        if (cEnd < seq2.seqLength()) {
                            columnStart2 = cEnd;
                        } else {
                            columnStart2 = cEnd / seq2.seqLength() - 1;
                        }
                    }
                } while ((column != -1) && (column <= l));
                rowStart = rEnd;
            } else {
                int column = k;
                int prevColumn = column;
                if ((k == l) && (seq2.beforeAlongCircle(k) != -1)) {
                    prevColumn = seq2.beforeAlongCircle(k);
                }
                int cEnd = seq2.getComponent(column);
                int columnStart, columnStart2;
                if (cEnd < seq2.seqLength()) {
                    columnStart = cEnd;
                    columnStart2 = cEnd;
                } else {
                    columnStart = cEnd % seq2.seqLength();
                    columnStart2 = cEnd / seq2.seqLength() - 1;
                }
                do {
                    if (cEnd < seq2.seqLength()) {
                        // This mirrors the column case for a circular row. Its span in seq1 runs
                        // from rowStart2 to its paired base.
                        if ((rowStart2 != rowStart + 1) && ((j != i) || cyclic)) {
                            int s1 = seq1.getPairedBase(rowStart2);
                            int s2 = seq2.getComponent(column);
                            // In the circular part, the previous row is taken as row - 1 by index.
                            prevRow = row - 1;
                            int gap1 = 0;
                            for (int x = rowStart2; x <= s1; x++) { // counting number of "n" bases to not overcount for alignment
                                if (seq1.getBase(x).equals("n")) {
                                    gap1++;
                                }
                            }
                            double valid1;
                            if ((j == i) && cyclic) {
                                if (column == k) {
                                    // In the first column, the cost is one Q for the column base
                                    // plus the seq1 paired span minus its "n" bases. The Q is
                                    // taken back afterwards when the column base is "n".
                                    valid1 = Q + (s1 - rowStart2 + 1 - gap1) * Q;
                                } else {
                                    valid1 = dpPrev[row][prevColumn] + Q;
                                }
                                if (seq2.getBase(s2).equals("n")) {
                                    valid1 -= Q;
                                }
                            } else {
                                if (((k == prevColumn) && (k == l)) || ((column == k) && (k != l))) {
                                    valid1 = Q + (s1 - rowStart2 + 1 - gap1) * Q;
                                } else {
                                    valid1 = dpPrev[row][prevColumn] + Q;
                                }
                                if (seq2.getBase(s2).equals("n")) {
                                    valid1 -= Q;
                                }
                            }
                            double valid2;
                            if (seq1.getBase(s1).equals("n")) {
                                valid2 = dp[prevRow][column];
                            } else {
                                valid2 = dp[prevRow][column] + 2.0 * Q;
                            }
                            double max = Math.max(valid2, valid1);
                            dp[row][column] = max;
                            // dpPrev keeps this value so that later sub-alignments can load it as
                            // their boundary row.
                            dpPrev[row][column] = max;
                            if (valid1 >= valid2) {
                                // back2 codes: 12 marks valid1 and 11 marks the gap across the row
                                // pair.
                                back2[row][column] = 12;
                            } else {
                                back2[row][column] = 11;
                            }
                        } else {
                            if ((j == i) && (!cyclic)) {
                                prevRow = seq1.beforeAlongCircle(row);
                            }
                            double valid1;
                            // A non-cyclic single row reuses dpPrev and adds the leading seq1
                            // gaps, minus "n" bases, before rowStart2.
                            if ((j == i) && (!cyclic)) {
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s1;
                                if (start1 < seq1.seqLength()) {
                                    s1 = start1;
                                } else {
                                    s1 = start1 / seq1.seqLength() - 1;
                                }
                                int s0 = 0;
                                for (int x = s1; x < rowStart2; x++) { // counting number of "n" bases to not overcount for alignment
                                    if (seq1.getBase(x).equals("n")) {
                                        s0++;
                                    }
                                }
                                valid1 = dpPrev[row][column] + (rowStart2 - s1 - s0) * Q;
                            } else {
                                int first = k;
                                if (k == l) {
                                    first = seq2.firstAlongCircle(first);
                                }
                                // temporarily load the previous values into the row for the sub-alignment
                                double[] saved = new double[column - first + 1];
                                for (int x = 0; x < saved.length; x++) {
                                    saved[x] = dp[row][x + first];
                                    dp[row][x + first] = dpPrev[row][x + first];
                                }
                                // The single-column recursion covers rows prevRow + 1 through row.
                                // The result is cached in dpPrev before the leading-gap offset is
                                // added.
                                double sub = motifDetector(seq1, prevRow + 1, row, seq2, column, column, dp, dpPrev, dpT, dpDiag, back, back1, back2, back3, cyclic, matcher, Q);
                                dpPrev[row][column] = sub;
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s1;
                                if (start1 < seq1.seqLength()) {
                                    s1 = start1;
                                } else {
                                    s1 = start1 / seq1.seqLength() - 1;
                                }
                                int s0 = 0;
                                for (int x = s1; x < rowStart2; x++) { // counting number of "n" bases to not overcount for alignment
                                    if (seq1.getBase(x).equals("n")) {
                                        s0++;
                                    }
                                }
                                valid1 = sub + (rowStart2 - s1 - s0) * Q;
                                // The row must be restored before dp[row][prevColumn] is read for
                                // valid3. The saved array holds exactly column - first + 1
                                // entries.
                                for (int x = 0; x < saved.length; x++) {
                                    dp[row][x + first] = saved[x];
                                }
                            }
                            int s2 = seq2.getComponent(column);
                            int s3 = seq1.getPairedBase(rowStart2);
                            int gap1 = 0;
                            for (int x = rowStart2; x <= s3; x++) { // counting number of "n" bases to not overcount for alignment
                                if (seq1.getBase(x).equals("n")) {
                                    gap1++;
                                }
                            }
                            // The gap cost over the seq1 pair span leaves out "n" bases. For
                            // example, rowStart2 = 2 and s3 = 6 with one "n" gives 4 * Q.
                            double valid2 = dp[prevRow][column] + (s3 - rowStart2 + 1 - gap1) * Q;
                            double valid3;
                            if (((prevColumn == k) && (k == l)) || ((column == k) && (k != l))) {
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s1;
                                if (start1 < seq1.seqLength()) {
                                    s1 = start1;
                                } else {
                                    s1 = start1 / seq1.seqLength() - 1;
                                }
                                int s0 = 0;
                                for (int x = s1; x <= s3; x++) { // counting number of "n" bases to not overcount for alignment
                                    if (seq1.getBase(x).equals("n")) {
                                        s0++;
                                    }
                                }
                                valid3 = (s3 - s1 + 1 - s0) * Q;
                                if (!seq2.getBase(s2).equals("n")) {
                                    valid3 += Q;
                                }
                            } else {
                                valid3 = dp[row][prevColumn];
                                if (!seq2.getBase(s2).equals("n")) {
                                    valid3 = dp[row][prevColumn] + Q;
                                }
                            }
                            dp[row][column] = Math.max(valid2, Math.max(valid3, valid1));
                            if ((valid1 >= valid2) && (valid1 >= valid3)) {
                                back[row][column] = 3;
                            } else if (valid3 >= valid2) {
                                back[row][column] = 2;
                            } else {
                                back[row][column] = 1;
                            }
                        }
                        columnStart = cEnd;
                    } else {  // if it is in the circular part.., for the evaluation on query:
                        // At least one of the two components is a non-contiguous pair. If neither
                        // is, the else branch scores the block as a whole.
                        if (((rowStart2 != rowStart + 1) && ((i != j) || cyclic))
                                || ((columnStart2 != columnStart + 1) && ((k != l) || cyclic))) {
                            if ((rowStart2 != rowStart + 1) && ((j != i) || cyclic)) {
                                if ((columnStart2 != columnStart + 1) && ((l != k) || cyclic)) {
                                    double s;
                                    if (matcher == null) {
                                        s = baseMatch(seq1.getBaseBond(row), seq2.getBaseBond(column));
                                    } else {
                                        s = matcher.baseMatch(seq1.getBaseBond(row), seq2.getBaseBond(column));
                                    }
                                    if ((j == i) && cyclic) {
                                        prevRow = row - 1;
                                    }
                                    if ((l == k) && cyclic) {
                                        prevColumn = column - 1;
                                    }
                                    int s1 = seq1.getPairedBase(rowStart2);
                                    int s2 = seq2.getPairedBase(columnStart2);
                                    // When both are pairs, the diagonal adds the match score. Each
                                    // gap direction costs 2 * Q unless the partner base is "n".
                                    double valid1 = dp[prevRow][prevColumn] + s;
                                    double valid2;
                                    if (seq1.getBase(s1).equals("n")) {
                                        valid2 = dp[prevRow][column];
                                    } else {
                                        valid2 = dp[prevRow][column] + 2.0 * Q;
                                    }
                                    double valid3;
                                    if (seq2.getBase(s2).equals("n")) {
                                        valid3 = dp[row][prevColumn];
                                    } else {
                                        valid3 = dp[row][prevColumn] + 2.0 * Q;
                                    }
                                    double max = Math.max(valid1, Math.max(valid2, valid3));
                                    dp[row][column] = max;
                                    // dpDiag caches the block score. dpT and dpPrev are seeded
                                    // only when the row or column is first along its circle, where
                                    // later boundaries will read them.
                                    dpDiag[row][column] = max;
                                    if (seq1.beforeAlongCircle(row) == -1) {
                                        dpT[column][row] = max;
                                    }
                                    if (seq2.beforeAlongCircle(column) == -1) {
                                        dpPrev[row][column] = max;
                                    }
                                    if ((valid1 >= valid2) && (valid1 >= valid3)) {
                                        back1[row][column] = 1;
                                    } else if (valid2 >= valid3) {
                                        back1[row][column] = 2;
                                    } else {
                                        back1[row][column] = 3;
                                    }
                                } else {
                                    if ((i == j) && cyclic) {
                                        prevRow = j - 1;
                                    }
                                    if ((l == k) && (!cyclic)) {
                                        prevColumn = seq2.beforeAlongCircle(column);
                                    }
                                    double valid1;
                                    if ((l == k) && (!cyclic)) {
                                        int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                        int s0;
                                        if (start1 < seq1.seqLength()) {
                                            s0 = start1;
                                        } else {
                                            s0 = start1 / seq1.seqLength() - 1;
                                        }
                                        if (s0 == 0) {
                                            valid1 = dpDiag[row][column];
                                        } else {
                                            int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                            int s1;
                                            if (start2 < seq2.seqLength()) {
                                                s1 = start2;
                                            } else {
                                                s1 = start2 / seq2.seqLength() - 1;
                                            }
                                            valid1 = dpDiag[row][column] + (columnStart2 - s1) * Q;
                                        }
                                    } else {
                                        int first = i;
                                        if (i == j) {
                                            first = seq1.firstAlongCircle(i - 1);
                                        }
                                        // temporarily load the transposed values into the column for the sub-alignment
                                        double[] saved = new double[row - first + 1];
                                        for (int x = 0; x < saved.length; x++) {
                                            saved[x] = dp[x + first][column];
                                            dp[x + first][column] = dpT[column][x + first];
                                        }
                                        // The recursive call is forced to cyclic = true here,
                                        // whatever the caller's flag.
                                        valid1 = motifDetector(seq1, row, row, seq2, prevColumn + 1, column, dp, dpPrev, dpT, dpDiag, back, back1, back2, back3, true, matcher, Q);
                                        dpDiag[row][column] = valid1;
                                        int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                        int s0;
                                        if (start1 < seq1.seqLength()) {
                                            s0 = start1;
                                        } else {
                                            s0 = start1 / seq1.seqLength() - 1;
                                        }
                                        if (s0 != 0) {
                                            int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                            int s1;
                                            if (start2 < seq2.seqLength()) {
                                                s1 = start2;
                                            } else {
                                                s1 = start2 / seq2.seqLength() - 1;
                                            }
                                            valid1 += (columnStart2 - s1) * Q;
                                        }
                                        for (int x = 0; x < saved.length; x++) {
                                            dp[x + first][column] = saved[x];
                                        }
                                    }
                                    int s2 = seq2.getPairedBase(columnStart2);
                                    double valid2 = dp[row][prevColumn] + (s2 - columnStart2 + 1) * Q;
                                    int s1 = seq1.getPairedBase(rowStart2);
                                    double valid3;
                                    if (seq1.getBase(s1).equals("n")) {
                                        valid3 = dp[prevRow][column];
                                    } else {
                                        valid3 = dp[prevRow][column] + 2.0 * Q;
                                    }
                                    double max = Math.max(valid1, Math.max(valid2, valid3));
                                    dp[row][column] = max;
                                    dpPrev[row][column] = max;
                                    // back2 codes in this branch: 1 marks the sub-alignment, 3
                                    // marks the row gap (valid3) and 2 marks the column span
                                    // (valid2).
                                    if ((valid1 >= valid2) && (valid1 >= valid3)) {
                                        back2[row][column] = 1;
                                    } else if (valid3 >= valid2) {
                                        back2[row][column] = 3;
                                    } else {
                                        back2[row][column] = 2;
                                    }
                                }
                            } else {
                                if ((k == l) && cyclic) {
                                    prevColumn = l - 1;
                                }
                                double valid1;
                                if ((j == i) && (!cyclic)) {
                                    prevRow = seq1.beforeAlongCircle(row);
                                    int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                    int s1;
                                    if (start1 < seq1.seqLength()) {
                                        s1 = start1;
                                    } else {
                                        s1 = start1 / seq1.seqLength() - 1;
                                    }
                                    int s0 = 0;
                                    for (int x = s1; x < rowStart2; x++) { // counting number of "n" bases to not overcount for alignment
                                        if (seq1.getBase(x).equals("n")) {
                                            s0++;
                                        }
                                    }
                                    valid1 = dpDiag[row][column] + (rowStart2 - s1 - s0) * Q;
                                } else {
                                    int first = k;
                                    if (k == l) {
                                        first = seq2.firstAlongCircle(k - 1);
                                    }
                                    // temporarily load the previous values into the row for the sub-alignment
                                    double[] saved = new double[column - first + 1];
                                    for (int x = 0; x < saved.length; x++) {
                                        saved[x] = dp[row][x + first];
                                        dp[row][x + first] = dpPrev[row][x + first];
                                    }
                                    // This is the same row-side sub-alignment, forced to cyclic =
                                    // true. Its result is cached in dpDiag.
                                    double sub = motifDetector(seq1, prevRow + 1, row, seq2, column, column, dp, dpPrev, dpT, dpDiag, back, back1, back2, back3, true, matcher, Q);
                                    dpDiag[row][column] = sub;
                                    int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                    int s1;
                                    if (start1 < seq1.seqLength()) {
                                        s1 = start1;
                                    } else {
                                        s1 = start1 / seq1.seqLength() - 1;
                                    }
                                    int s0 = 0;
                                    for (int x = s1; x < rowStart2; x++) { // counting number of "n" bases to not overcount for alignment
                                        if (seq1.getBase(x).equals("n")) {
                                            s0++;
                                        }
                                    }
                                    valid1 = sub + (rowStart2 - s1 - s0) * Q;
                                    for (int x = 0; x < saved.length; x++) {
                                        dp[row][x + first] = saved[x];
                                    }
                                }
                                int s1 = seq1.getPairedBase(rowStart2);
                                int gap1 = 0;
                                for (int x = rowStart2; x <= s1; x++) { // counting number of "n" bases to not overcount for alignment
                                    if (seq1.getBase(x).equals("n")) {
                                        gap1++;
                                    }
                                }
                                double valid2 = dp[prevRow][column] + (s1 - rowStart2 + 1 - gap1) * Q;
                                double valid3;
                                if (seq2.getBase(seq2.getPairedBase(columnStart2)).equals("n")) {
                                    valid3 = dp[row][prevColumn];
                                } else {
                                    valid3 = dp[row][prevColumn] + 2.0 * Q;
                                }
                                double max = Math.max(valid1, Math.max(valid2, valid3));
                                dp[row][column] = max;
                                dpT[column][row] = max;
                                // back3 codes in this branch: 1 marks the sub-alignment, 3 marks
                                // the column gap and 2 marks the row span.
                                if ((valid1 >= valid2) && (valid1 >= valid3)) {
                                    back3[column][row] = 1;
                                } else if (valid3 >= valid2) {
                                    back3[column][row] = 3;
                                } else {
                                    back3[column][row] = 2;
                                }
                            }
                        } else {
                            double s;
                            // A non-cyclic single row or column takes the block score from dpDiag
                            // instead of recursing. It also moves prevRow or prevColumn to the
                            // circle predecessor.
                            if (((i == j) && (!cyclic)) || ((k == l) && (!cyclic))) {
                                s = dpDiag[row][column];
                                if ((i == j) && (!cyclic)) {
                                    prevRow = seq1.beforeAlongCircle(row);
                                }
                                if ((k == l) && (!cyclic)) {
                                    prevColumn = seq2.beforeAlongCircle(column);
                                }
                            } else {
                                // temporarily load the previous and transposed values for the sub-alignment
                                double[] savedRow = new double[column - prevColumn];
                                for (int x = 0; x < savedRow.length; x++) {
                                    savedRow[x] = dp[row][x + (prevColumn + 1)];
                                    dp[row][x + (prevColumn + 1)] = dpPrev[row][x + (prevColumn + 1)];
                                }
                                double[] savedColumn = new double[row - prevRow];
                                for (int x = 0; x < savedColumn.length; x++) {
                                    savedColumn[x] = dp[x + (prevRow + 1)][column];
                                    dp[x + (prevRow + 1)][column] = dpT[column][x + (prevRow + 1)];
                                }
                                // This recursion aligns the whole block, rows prevRow + 1..row
                                // against columns prevColumn + 1..column. Its result is cached in
                                // dpDiag, and valid1 adds it to the cell diagonally before the
                                // block.
                                s = motifDetector(seq1, prevRow + 1, row, seq2, prevColumn + 1, column, dp, dpPrev, dpT, dpDiag, back, back1, back2, back3, cyclic, matcher, Q);
                                dpDiag[row][column] = s;
                                for (int x = 0; x < savedRow.length; x++) {
                                    dp[row][x + (prevColumn + 1)] = savedRow[x];
                                }
                                for (int x = 0; x < savedColumn.length; x++) {
                                    dp[x + (prevRow + 1)][column] = savedColumn[x];
                                }
                            }
                            double valid1 = dp[prevRow][prevColumn] + s;
                            double valid4;
                            if ((i == j) && (!cyclic)) {
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s1;
                                if (start1 < seq1.seqLength()) {
                                    s1 = start1;
                                } else {
                                    s1 = start1 / seq1.seqLength() - 1;
                                }
                                int s0 = 0;
                                for (int x = s1; x < rowStart2; x++) { // counting number of "n" bases to not overcount for alignment
                                    if (seq1.getBase(x).equals("n")) {
                                        s0++;
                                    }
                                }
                                // valid4 enters the block through the stored row value with the
                                // leading seq1 gaps. valid5 below does the same through the stored
                                // column value.
                                valid4 = dpPrev[row][column] + (rowStart2 - s1 - s0) * Q;
                            } else {
                                int first = k;
                                if (k == l) {
                                    first = seq2.firstAlongCircle(k);
                                }
                                double[] saved = new double[prevColumn - first + 1];
                                for (int x = 0; x < saved.length; x++) {
                                    saved[x] = dp[row][x + first];
                                    dp[row][x + first] = dpPrev[row][x + first];
                                }
                                // This call and the one for valid5 are forced to cyclic = false.
                                double sub = motifDetector(seq1, prevRow + 1, row, seq2, column, column, dp, dpPrev, dpT, dpDiag, back, back1, back2, back3, false, matcher, Q);
                                dpPrev[row][column] = sub;
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s1;
                                if (start1 < seq1.seqLength()) {
                                    s1 = start1;
                                } else {
                                    s1 = start1 / seq1.seqLength() - 1;
                                }
                                int s0 = 0;
                                for (int x = s1; x < rowStart2; x++) { // counting number of "n" bases to not overcount for alignment
                                    if (seq1.getBase(x).equals("n")) {
                                        s0++;
                                    }
                                }
                                valid4 = sub + (rowStart2 - s1 - s0) * Q;
                                for (int x = 0; x < saved.length; x++) {
                                    dp[row][x + first] = saved[x];
                                }
                            }
                            double valid5;
                            if ((k == l) && (!cyclic)) {
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s0;
                                if (start1 < seq1.seqLength()) {
                                    s0 = start1;
                                } else {
                                    s0 = start1 / seq1.seqLength() - 1;
                                }
                                if (s0 == 0) {
                                    valid5 = dpT[column][row];
                                } else {
                                    int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                    int s1;
                                    if (start2 < seq2.seqLength()) {
                                        s1 = start2;
                                    } else {
                                        s1 = start2 / seq2.seqLength() - 1;
                                    }
                                    valid5 = dpT[column][row] + (columnStart2 - s1) * Q;
                                }
                            } else {
                                int first = i;
                                if (i == j) {
                                    first = seq1.firstAlongCircle(i);
                                }
                                double[] saved = new double[prevRow - first + 1];
                                for (int x = 0; x < saved.length; x++) {
                                    saved[x] = dp[x + first][column];
                                    dp[x + first][column] = dpT[column][x + first];
                                }
                                valid5 = motifDetector(seq1, row, row, seq2, prevColumn + 1, column, dp, dpPrev, dpT, dpDiag, back, back1, back2, back3, false, matcher, Q);
                                dpT[column][row] = valid5;
                                int start1 = seq1.getComponent(seq1.firstAlongCircle(row));
                                int s0;
                                if (start1 < seq1.seqLength()) {
                                    s0 = start1;
                                } else {
                                    s0 = start1 / seq1.seqLength() - 1;
                                }
                                if (s0 != 0) {
                                    int start2 = seq2.getComponent(seq2.firstAlongCircle(column));
                                    int s1;
                                    if (start2 < seq2.seqLength()) {
                                        s1 = start2;
                                    } else {
                                        s1 = start2 / seq2.seqLength() - 1;
                                    }
                                    valid5 += (columnStart2 - s1) * Q;
                                }
                                for (int x = 0; x < saved.length; x++) {
                                    dp[x + first][column] = saved[x];
                                }
                            }
                            int s1 = seq1.getPairedBase(rowStart2);
                            int s2 = seq2.getPairedBase(columnStart2);
                            int gap1 = 0;
                            int gap2 = 0;
                            for (int x = rowStart2; x <= s1; x++) { // counting number of "n" bases to not overcount for alignment
                                if (seq1.getBase(x).equals("n")) {
                                    gap1++;
                                }
                            }
                            double valid2 = dp[prevRow][column] + (s1 - rowStart2 + 1 - gap1) * Q;
                            double valid3 = dp[row][prevColumn] + (s2 - columnStart2 + 1 - gap2) * Q;
                            /* assign maximum to the dp matrix */
                            dp[row][column] = Math.max(valid1, Math.max(valid2, Math.max(valid3, Math.max(valid4, valid5))));
                            // Ties resolve in the order valid1, valid4, valid5, valid2, valid3.
                            // Traceback codes 1, 4, 5, 2, 3 follow that order.
                            if ((valid1 >= valid2) && (valid1 >= valid3) && (valid1 >= valid4) && (valid1 >= valid5)) {
                                back[row][column] = 1;
                            } else if ((valid4 >= valid2) && (valid4 >= valid3) && (valid4 >= valid5)) {
                                back[row][column] = 4;
                            } else if ((valid5 >= valid2) && (valid5 >= valid3)) {
                                back[row][column] = 5;
                            } else if (valid2 >= valid3) {
                                back[row][column] = 2;
                            } else {
                                back[row][column] = 3;
                            }
                        }
                        columnStart = cEnd % seq2.seqLength();
                    }

                    prevColumn = column;
                    column = seq2.nextAlongCircle(column);
                    if (column != -1) {
                        cEnd = seq2.getComponent(column);
                        if (cEnd < seq2.seqLength()) {
                            columnStart2 = cEnd;
                        } else {
                            columnStart2 = cEnd / seq2.seqLength() - 1;
                        }
                    }
                } while ((column != -1) && (column <= l));
                // As with columns, only the end part of an encoded row component is kept for the
                // next contiguity check.
                rowStart = rEnd % seq1.seqLength();
            }
            prevRow = row;
            // Rows advance along seq1's circle order. The loop ends at -1 or once past j, and it
            // always runs at least once.
            row = seq1.nextAlongCircle(row);
            if (row != -1) {
                rEnd = seq1.getComponent(row);
                if (rEnd < seq1.seqLength()) {
                    rowStart2 = rEnd;
                } else {
                    rowStart2 = rEnd / seq1.seqLength() - 1;
                }
            }
        } while ((row != -1) && (row <= j));
        // The score of the range is the last cell. Recursive callers take this as their
        // sub-alignment value.
        return dp[j][l];
    }

}
