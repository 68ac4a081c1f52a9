package RNA;

public class RNA_2 {

    /**
     * Fills the score tables A, B, C, D and the trace tables trA, trB, trC, trD for the rows
     * row_start..row_end of r against the columns col_start..col_end of c. Where a component
     * ends, the inner range is scored by a recursive call, with the affected table cells swapped
     * out for the call and put back afterwards. Returns A[row_end][col_end].
     */
    private static double profileDetector(RNA_2 r, int row_start, int row_end, RNA_2 c, int col_start, int col_end, double [][] A, double [][] B, double [][] C, double [][] D,
                                  byte [][] trA, byte [][] trB, byte [][] trC, byte [][] trD, boolean over_a_seam, ProfileMatcher prof, double gapPenalty){
        // For a single-row range, the predecessor is the row before it along the circle, if there
        // is one.
        int i = row_start;        int prev_i = i;
        if (row_start == row_end && r.beforeAlongCircle(row_start) != -1)
            prev_i = r.beforeAlongCircle(row_start);
        // Decode the component value. Below seqLength it is a plain position and serves as both
        // start value and component. Otherwise the start value is the remainder and the component
        // is the quotient minus one. With seqLength 10 and a value of 35, the start is 5 and the
        // component is 2.
        int start_i = r.getComponent(i);
        int starting_i_value;       int i_component;
        if (start_i < r.seqLength())        {   starting_i_value = start_i;         i_component = start_i;          }
        else                                {   starting_i_value = start_i % r.seqLength();    i_component =  start_i / r.seqLength() - 1;   }

        // The first row is always scored, even before the bound is checked.
        do{
            if (start_i < r.seqLength()) {
                int j = col_start;            int prev_j = j;
                if (col_start == col_end && c.beforeAlongCircle(col_start) != -1)   prev_j = c.beforeAlongCircle(col_start);
                int start_j = c.getComponent(j);
                int starting_j_value;       int j_component;
                if (start_j < c.seqLength())    {       starting_j_value = start_j;          j_component = start_j;     }
                else                            {       starting_j_value = start_j % c.seqLength();      j_component = start_j / c.seqLength() - 1;   }
                int first_j_component = j_component;

                while (true) {
                    if (start_j < c.seqLength()) {
                        double unused_score = 0.0;
                        double match_score = prof.getScore(c.getBaseBond(j), i);
                        double gap_sum = 0.0;
                        double aligned_score;
                        // Boundary cells take a base score instead of A[prev_i][prev_j]. A cell
                        // counts as a boundary if it is the first row or column of a multi-element
                        // range. For a single-row or single-column range, it also counts if the
                        // position has no predecessor along the circle, in which case prev stayed
                        // equal to start.
                        if (prev_i == row_start && row_start == row_end || prev_j == col_start && col_start == col_end
                                || row_start == i && row_start != row_end || col_start == j && col_start != col_end) {
                            if (i_component == 0) {
                                aligned_score = match_score;
                            } else {
                                int first_k;
                                // Step back to an earlier circle start while the start position's
                                // component value exceeds seqLength. The gap sum then covers every
                                // row from there up to i.
                                for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                                // Only rows strictly before i are charged as gaps, because row i
                                // itself is matched with column j.
                                for (int k = first_k; k < i; k++)
                                    gap_sum += prof.getScore("-", k);
                                int unused_k = 0;
                                int start_2 = c.getComponent(c.firstAlongCircle(j));
                                int j_2;
                                if (start_2 < c.seqLength())  {  j_2 = start_2;  }
                                else                          {  j_2 = start_2 / c.seqLength() - 1;  }
                                // Charges one gapPenalty per component step between j and the
                                // first column of its circle. With j_component 4, j_2 1 and
                                // gapPenalty -2, the charge is -6 on top of the leading row gaps.
                                aligned_score = gap_sum + ((j_component - j_2) * gapPenalty + match_score);
                            }
                        } else {
                            aligned_score = A[prev_i][prev_j] + match_score;
                        }

                        double unused_gap = 0.0;
                        double gap_value;
                        if (prev_j == col_start && col_start == col_end || col_start == j && col_start != col_end) {
                            gap_value = gapPenalty;
                            int first_k;
                            for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                            // Here row i is gapped too, so the sum includes i, and gap_value
                            // starts at one gapPenalty for column j.
                            for (int k = first_k; k <= i; k++)
                                gap_value += prof.getScore("-", k);
                        } else {
                            gap_value = A[i][prev_j] + gapPenalty;
                        }

                        double unused_gap_2 = 0.0;
                        double gap_score;
                        if (prev_i == row_start && row_start == row_end || row_start == i && row_start != row_end) {
                            if (i_component == 0) {
                                int start_2 = c.getComponent(c.firstAlongCircle(j));
                                int unused_k = 0;
                                int j_2;
                                if (start_2 < c.seqLength())  {  j_2 = start_2;  }
                                else                          {  j_2 = start_2 / c.seqLength() - 1;  }
                                // The +1 counts column j itself. With component 5 and j_2 2, four
                                // column penalties are charged.
                                gap_score = (c.getComponent(j) - j_2 + 1) * gapPenalty + prof.getScore("-", i);
                            } else {
                                int start_2 = c.getComponent(c.firstAlongCircle(j));
                                int unused_k = 0;
                                int j_2;
                                if (start_2 < c.seqLength())  {  j_2 = start_2;  }
                                else                          {  j_2 = start_2 / c.seqLength() - 1;  }
                                gap_score = (c.getComponent(j) - j_2 + 1) * gapPenalty + prof.getScore("-", i);
                            }
                        } else {
                            gap_score = A[prev_i][j] + prof.getScore("-", i);
                        }

                        //which one is best?
                        A[i][j] = Math.max(aligned_score, Math.max(gap_value, gap_score));
                        // On ties, aligned wins over gap_value, and gap_value wins over gap_score.
                        if (aligned_score >= gap_value && aligned_score >= gap_score)
                            trA[i][j] = 1;        //aligned
                        else if (gap_value >= gap_score)
                            trA[i][j] = 2;        //gap in the second sequence
                        else
                            trA[i][j] = 3;        //gap in the first sequence
                        starting_j_value = start_j;
                    } else {
                        //end of a component along j
                        if (j_component != starting_j_value + 1 && (col_end != col_start || over_a_seam)) {
                            double unused_score = 0.0;
                            int paired = c.getPairedBase(j_component);
                            double gap_score;
                            // Over a seam, the predecessor column is taken as j - 1 rather than
                            // the one along the circle.
                            if (col_end == col_start && over_a_seam) {
                                prev_j = j - 1;
                                if (i == row_start) {
                                    if (i_component != 0)
                                        gap_score = (paired - j_component + 1) * gapPenalty + prof.getScore("-", i);
                                    else
                                        gap_score = prof.getScore("-", i);
                                } else {
                                    gap_score = C[j][prev_i] + prof.getScore("-", i);
                                }
                            } else if (prev_i == row_start && row_start == row_end || i == row_start && row_start != row_end) {
                                if (i_component != 0)
                                    gap_score = (paired - j_component + 1) * gapPenalty + prof.getScore("-", i);
                                else
                                    gap_score = prof.getScore("-", i);
                            } else {
                                gap_score = C[j][prev_i] + prof.getScore("-", i);
                            }
                            // Extending past a component end costs two gapPenalty units.
                            double extend_score = A[i][prev_j] + 2.0 * gapPenalty;
                            double best = Math.max(extend_score, gap_score);
                            A[i][j] = best;
                            // C is indexed column first, C[j][i], unlike A, B and D. The swaps
                            // that load C into column j of A read it back in that same order, so
                            // the two must stay consistent.
                            C[j][i] = best;
                            // In trD, 12 marks the gap score and 11 the extension; ties go to the
                            // gap score.
                            if (gap_score >= extend_score)
                                trD[j][i] = 12;
                            else
                                trD[j][i] = 11;
                        } else {
                            // For a single column not over a seam, the predecessor is the column
                            // before j along the circle.
                            if (col_end == col_start && !over_a_seam)
                                prev_j = c.beforeAlongCircle(j);
                            double unused_score = 0.0;
                            double inner_score;
                            if (col_end == col_start && !over_a_seam) {
                                int start_2 = r.getComponent(r.firstAlongCircle(i));
                                int i_2;
                                if (start_2 < r.seqLength())  {  i_2 = start_2;  }
                                else                          {  i_2 = start_2 / r.seqLength() - 1;  }
                                // When the row's first component is 0, C[j][i] is taken as it is.
                                // Otherwise the column steps from the first column of j's circle
                                // are charged as gaps.
                                if (i_2 == 0) {
                                    inner_score = C[j][i];
                                } else {
                                    int start_3 = c.getComponent(c.firstAlongCircle(j));
                                    int j_2;
                                    if (start_3 < c.seqLength())  {  j_2 = start_3;  }
                                    else                          {  j_2 = start_3 / c.seqLength() - 1;  }
                                    inner_score = C[j][i] + (j_component - j_2) * gapPenalty;
                                }
                            } else {
                                // A single-row range widens the swap back to the first row of i's
                                // circle.
                                int first_row = row_start;
                                if (row_start == row_end)
                                    first_row = r.firstAlongCircle(i);
                                // Save column j of A for rows first_row..i, then overwrite those
                                // cells with the stored C values. The recursive call below then
                                // sees them as its boundary column. The restore loop after the
                                // call puts the saved values back, so whatever the call wrote
                                // there does not remain in A. For example, first_row 3 and i 7
                                // give a 5-cell buffer.
                                double[] saved = new double[i - first_row + 1];
                                for (int n = 0; n < saved.length; n++) {
                                    saved[n] = A[n + first_row][j];
                                    A[n + first_row][j] = C[j][n + first_row];
                                }
                                // Scores row i alone against columns prev_j+1..j. Because
                                // row_start equals row_end in this call, its first row takes its
                                // predecessor from beforeAlongCircle.
                                inner_score = profileDetector(r, i, i, c, prev_j + 1, j, A, B, C, D, trA, trB, trC, trD,
                                        over_a_seam, prof, gapPenalty);
                                // C must be written before the restore loop, because the restore
                                // only touches A.
                                C[j][i] = inner_score;
                                int start_2 = r.getComponent(r.firstAlongCircle(i));
                                int i_2;
                                if (start_2 < r.seqLength())  {  i_2 = start_2;  }
                                else                          {  i_2 = start_2 / r.seqLength() - 1;  }
                                if (i_2 != 0) {
                                    int start_3 = c.getComponent(c.firstAlongCircle(j));
                                    int j_2;
                                    if (start_3 < c.seqLength())  {  j_2 = start_3;  }
                                    else                          {  j_2 = start_3 / c.seqLength() - 1;  }
                                    inner_score += (j_component - j_2) * gapPenalty;
                                }
                                for (int n = 0; n < saved.length; n++)
                                    A[n + first_row][j] = saved[n];
                            }
                            int paired = c.getPairedBase(j_component);
                            // Skipping the paired stretch costs one gapPenalty per position from
                            // j_component to its pair, inclusive.
                            double extend_score = A[i][prev_j] + (paired - j_component + 1) * gapPenalty;
                            double unused_score_2 = 0.0;
                            r.getComponent(i);
                            double gap_score;
                            if (prev_i == row_start && row_start == row_end || row_start == i && row_start != row_end) {
                                if (i_component == 0) {
                                    gap_score = prof.getScore("-", i);
                                } else {
                                    int start_3 = c.getComponent(c.firstAlongCircle(j));
                                    int unused_k = 0;
                                    int j_2;
                                    if (start_3 < c.seqLength())  {  j_2 = start_3;  }
                                    else                          {  j_2 = start_3 / c.seqLength() - 1;  }
                                    gap_score = (paired - j_2 + 1) * gapPenalty + prof.getScore("-", i);
                                }
                            } else {
                                gap_score = A[prev_i][j] + prof.getScore("-", i);
                            }
                            A[i][j] = Math.max(extend_score, Math.max(gap_score, inner_score));
                            // In this branch trA uses 3 for the inner score, 2 for the row gap and
                            // 1 for the extension. Ties favour the inner score.
                            if (inner_score >= extend_score && inner_score >= gap_score)
                                trA[i][j] = 3;
                            else if (gap_score >= extend_score)
                                trA[i][j] = 2;
                            else
                                trA[i][j] = 1;
                        }
                        // After an encoded column, the start value becomes the remainder, not the
                        // raw value.
                        starting_j_value = start_j % c.seqLength();
                    }
                    prev_j = j;
                    // nextAlongCircle returns -1 when no column follows. The row ends there or
                    // once j passes col_end.
                    j = c.nextAlongCircle(j);
                    if (j != -1) {
                        start_j = c.getComponent(j);
                        if (start_j < c.seqLength())  {  j_component = start_j;  }
                        else                          {  j_component = start_j / c.seqLength() - 1;  }
                    }
                    if (j == -1 || j > col_end) {
                        // Reset the row's start value before moving on to the next row.
                        starting_i_value = start_i;
                        break;
                    }
                }
            } else {
                int j = col_start;            int prev_j = j;
                if (col_end == col_start && c.beforeAlongCircle(col_start) != -1)   prev_j = c.beforeAlongCircle(col_start);
                int start_j = c.getComponent(j);
                int starting_j_value;       int j_component;
                if (start_j < c.seqLength())    {       starting_j_value = start_j;          j_component = start_j;     }
                else                            {       starting_j_value = start_j % c.seqLength();      j_component = start_j / c.seqLength() - 1;   }
                int first_j_component = j_component;

                while (true) {
                    if (start_j < c.seqLength()) {
                        //end of a component along i
                        if (i_component != starting_i_value + 1 && (row_end != row_start || over_a_seam)) {
                            double unused_score = 0.0;
                            int first_k;
                            // The search starts from the circle of i - 1, the row before the one
                            // closing the component.
                            for (first_k = r.firstAlongCircle(i - 1); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                            double gap_score;
                            if (row_end == row_start && over_a_seam) {
                                gap_score = 0.0;
                                if (j == col_start) {
                                    for (int k = first_k; k <= i; k++)
                                        gap_score += prof.getScore("-", k);
                                } else {
                                    gap_score = B[i][prev_j] + gapPenalty;
                                }
                            } else {
                                gap_score = 0.0;
                                if (col_start == prev_j && col_start == col_end || j == col_start && col_start != col_end) {
                                    for (int k = first_k; k <= i; k++)
                                        gap_score += prof.getScore("-", k);
                                } else {
                                    gap_score = B[i][prev_j] + gapPenalty;
                                }
                            }
                            double unused_score_2 = 0.0;
                            double extend_score = A[i - 1][j] + prof.getScore("-", i);
                            double best = Math.max(extend_score, gap_score);
                            A[i][j] = best;
                            B[i][j] = best;
                            // In trC, 12 marks the gap score and 11 the extension from the row
                            // above.
                            if (gap_score >= extend_score)
                                trC[i][j] = 12;
                            else
                                trC[i][j] = 11;
                        } else {
                            if (row_end == row_start && !over_a_seam)
                                prev_i = r.beforeAlongCircle(i);
                            double gap_sum = 0.0;
                            double inner_score;
                            if (row_end == row_start && !over_a_seam) {
                                int first_k;
                                for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                                for (int k = first_k; k <= prev_i; k++)
                                    gap_sum += prof.getScore("-", k);
                                // The stored B value has the gaps of the rows from the circle
                                // start through prev_i added.
                                inner_score = gap_sum + B[i][j];
                            } else {
                                int first_col = col_start;
                                if (col_start == col_end)
                                    first_col = c.firstAlongCircle(first_col);
                                // Row i of A is loaded from B for columns first_col..j and
                                // restored after the recursive call.
                                double[] saved = new double[j - first_col + 1];
                                for (int n = 0; n < saved.length; n++) {
                                    saved[n] = A[i][n + first_col];
                                    A[i][n + first_col] = B[i][n + first_col];
                                }
                                inner_score = profileDetector(r, prev_i + 1, i, c, j, j, A, B, C, D, trA, trB, trC, trD,
                                        over_a_seam, prof, gapPenalty);
                                B[i][j] = inner_score;
                                int first_k;
                                for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                                for (int k = first_k; k <= prev_i; k++)
                                    inner_score += prof.getScore("-", k);
                                for (int n = 0; n < saved.length; n++)
                                    A[i][n + first_col] = saved[n];
                            }
                            double extend_score = A[prev_i][j];
                            // Every row from prev_i+1 through i is charged as a gap. With prev_i 3
                            // and i 6, rows 4, 5 and 6 are charged.
                            for (int k = prev_i + 1; k <= i; k++)
                                extend_score += prof.getScore("-", k);
                            double gap_score = 0.0;
                            if (prev_j == col_start && col_start == col_end || j == col_start && col_start != col_end) {
                                int first_k;
                                for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                                for (int k = first_k; k <= i; k++)
                                    gap_score += prof.getScore("-", k);
                            } else {
                                gap_score = A[i][prev_j] + gapPenalty;
                            }
                            A[i][j] = Math.max(extend_score, Math.max(gap_score, inner_score));
                            if (inner_score >= extend_score && inner_score >= gap_score)
                                trA[i][j] = 3;
                            else if (gap_score >= extend_score)
                                trA[i][j] = 2;
                            else
                                trA[i][j] = 1;
                        }
                        starting_j_value = start_j;
                    } else {
                        //both i and j are at the end of a component
                        if (i_component != starting_i_value + 1 && (row_start != row_end || over_a_seam)
                                || j_component != starting_j_value + 1 && (col_start != col_end || over_a_seam)) {
                            // Three sub-cases: both sides close a component, only the row does, or
                            // only the column does.
                            if (i_component != starting_i_value + 1 && (row_end != row_start || over_a_seam)) {
                                if (j_component != starting_j_value + 1 && (col_end != col_start || over_a_seam)) {
                                    double match_score = prof.getScore(c.getBaseBond(j), i);
                                    if (row_end == row_start && over_a_seam)
                                        prev_i = i - 1;
                                    if (col_end == col_start && over_a_seam)
                                        prev_j = j - 1;
                                    double aligned_score = A[prev_i][prev_j] + match_score;
                                    double row_gap = A[prev_i][j] + prof.getScore("-", i);
                                    double col_gap = A[i][prev_j] + 2.0 * gapPenalty;
                                    double best = Math.max(aligned_score, Math.max(row_gap, col_gap));
                                    A[i][j] = best;
                                    D[i][j] = best;
                                    // With no predecessor along the circle, the same best score
                                    // also seeds C or B, so later component-end cells can read it
                                    // there.
                                    if (r.beforeAlongCircle(i) == -1)
                                        C[j][i] = best;
                                    if (c.beforeAlongCircle(j) == -1)
                                        B[i][j] = best;
                                    // In trB, 1 marks aligned, 2 the row gap and 3 the column gap.
                                    if (aligned_score >= row_gap && aligned_score >= col_gap)
                                        trB[i][j] = 1;
                                    else if (row_gap >= col_gap)
                                        trB[i][j] = 2;
                                    else
                                        trB[i][j] = 3;
                                } else {
                                    if (row_start == row_end && over_a_seam)
                                        prev_i = row_end - 1;
                                    if (col_end == col_start && !over_a_seam)
                                        prev_j = c.beforeAlongCircle(j);
                                    double unused_score = 0.0;
                                    double inner_score;
                                    if (col_end == col_start && !over_a_seam) {
                                        int start_2 = r.getComponent(r.firstAlongCircle(i));
                                        int unused_k = 0;
                                        int i_2;
                                        if (start_2 < r.seqLength())  {  i_2 = start_2;  }
                                        else                          {  i_2 = start_2 / r.seqLength() - 1;  }
                                        if (i_2 == 0) {
                                            inner_score = D[i][j];
                                        } else {
                                            int start_3 = c.getComponent(c.firstAlongCircle(j));
                                            int unused_n = 0;
                                            int j_2;
                                            if (start_3 < c.seqLength())  {  j_2 = start_3;  }
                                            else                          {  j_2 = start_3 / c.seqLength() - 1;  }
                                            inner_score = D[i][j] + (j_component - j_2) * gapPenalty;
                                        }
                                    } else {
                                        int first_row = row_start;
                                        if (row_start == row_end)
                                            first_row = r.firstAlongCircle(row_start - 1);
                                        double[] saved = new double[i - first_row + 1];
                                        for (int n = 0; n < saved.length; n++) {
                                            saved[n] = A[n + first_row][j];
                                            A[n + first_row][j] = C[j][n + first_row];
                                        }
                                        inner_score = profileDetector(r, i, i, c, prev_j + 1, j, A, B, C, D, trA, trB, trC, trD,
                                                true, prof, gapPenalty);
                                        D[i][j] = inner_score;
                                        int start_2 = r.getComponent(r.firstAlongCircle(i));
                                        int unused_k = 0;
                                        int i_2;
                                        if (start_2 < r.seqLength())  {  i_2 = start_2;  }
                                        else                          {  i_2 = start_2 / r.seqLength() - 1;  }
                                        if (i_2 != 0) {
                                            int start_3 = c.getComponent(c.firstAlongCircle(j));
                                            int unused_n = 0;
                                            int j_2;
                                            if (start_3 < c.seqLength())  {  j_2 = start_3;  }
                                            else                          {  j_2 = start_3 / c.seqLength() - 1;  }
                                            inner_score += (j_component - j_2) * gapPenalty;
                                        }
                                        for (int n = 0; n < saved.length; n++)
                                            A[n + first_row][j] = saved[n];
                                    }
                                    int paired = c.getPairedBase(j_component);
                                    double col_gap = A[i][prev_j] + (paired - j_component + 1) * gapPenalty;
                                    double row_gap = A[prev_i][j] + prof.getScore("-", i);
                                    double best = Math.max(inner_score, Math.max(col_gap, row_gap));
                                    A[i][j] = best;
                                    B[i][j] = best;
                                    // trC codes here are 1 for inner, 3 for the row gap and 2 for
                                    // the column gap.
                                    if (inner_score >= col_gap && inner_score >= row_gap)
                                        trC[i][j] = 1;
                                    else if (row_gap >= col_gap)
                                        trC[i][j] = 3;
                                    else
                                        trC[i][j] = 2;
                                }
                            } else {
                                if (col_start == col_end && over_a_seam)
                                    prev_j = col_end - 1;
                                double gap_sum = 0.0;
                                double inner_score;
                                if (row_end == row_start && !over_a_seam) {
                                    int first_k;
                                    for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                                    for (int k = first_k; k <= prev_i; k++)
                                        gap_sum += prof.getScore("-", k);
                                    inner_score = gap_sum + D[i][j];
                                } else {
                                    int first_col = col_start;
                                    if (col_start == col_end)
                                        first_col = c.firstAlongCircle(col_start - 1);
                                    double[] saved = new double[j - first_col + 1];
                                    for (int n = 0; n < saved.length; n++) {
                                        saved[n] = A[i][n + first_col];
                                        A[i][n + first_col] = B[i][n + first_col];
                                    }
                                    inner_score = profileDetector(r, prev_i + 1, i, c, j, j, A, B, C, D, trA, trB, trC, trD,
                                            true, prof, gapPenalty);
                                    D[i][j] = inner_score;
                                    int first_k;
                                    for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                                    for (int k = first_k; k <= prev_i; k++)
                                        inner_score += prof.getScore("-", k);
                                    for (int n = 0; n < saved.length; n++)
                                        A[i][n + first_col] = saved[n];
                                }
                                r.getPairedBase(i_component);
                                double row_sum = 0.0;
                                // If i has no predecessor along the circle, beforeAlongCircle
                                // gives -1 and the sum starts at row 0.
                                for (int k = r.beforeAlongCircle(i) + 1; k <= i; k++)
                                    row_sum += prof.getScore("-", k);
                                double row_gap = row_sum + A[prev_i][j];
                                double col_gap = A[i][prev_j] + 2.0 * gapPenalty;
                                double best = Math.max(inner_score, Math.max(row_gap, col_gap));
                                A[i][j] = best;
                                C[j][i] = best;
                                // trD codes here are 1 for inner, 3 for the column gap and 2 for
                                // the row gap.
                                if (inner_score >= row_gap && inner_score >= col_gap)
                                    trD[j][i] = 1;
                                else if (col_gap >= row_gap)
                                    trD[j][i] = 3;
                                else
                                    trD[j][i] = 2;
                            }
                        } else {
                            double unused_score = 0.0;
                            double inner_score;
                            // For a single row or column not over a seam, the enclosed score is
                            // read back from D instead of recomputed.
                            if (row_start == row_end && !over_a_seam || col_start == col_end && !over_a_seam) {
                                inner_score = D[i][j];
                                if (row_start == row_end && !over_a_seam)
                                    prev_i = r.beforeAlongCircle(i);
                                if (col_start == col_end && !over_a_seam)
                                    prev_j = c.beforeAlongCircle(j);
                            } else {
                                Object unused_a = null;
                                Object unused_b = null;
                                // Row i of A is saved and loaded from B for columns prev_j+1..j.
                                // Column j is saved and loaded from C for rows prev_i+1..i. With
                                // prev_j 4 and j 9, the row buffer holds 5 cells. Both swaps must
                                // be in place before the recursive call and undone after it,
                                // otherwise the call's own writes stay in the outer table.
                                double[] saved_row = new double[j - prev_j];
                                for (int n = 0; n < saved_row.length; n++) {
                                    saved_row[n] = A[i][n + (prev_j + 1)];
                                    A[i][n + (prev_j + 1)] = B[i][n + (prev_j + 1)];
                                }
                                double[] saved_col = new double[i - prev_i];
                                for (int n = 0; n < saved_col.length; n++) {
                                    saved_col[n] = A[n + (prev_i + 1)][j];
                                    A[n + (prev_i + 1)][j] = C[j][n + (prev_i + 1)];
                                }
                                // Scores the enclosed block, rows prev_i+1..i by columns
                                // prev_j+1..j, keeping the caller's seam flag. The result is kept
                                // in D so that single-row or single-column calls can reuse it
                                // without recursing.
                                inner_score = profileDetector(r, prev_i + 1, i, c, prev_j + 1, j, A, B, C, D, trA, trB, trC, trD,
                                        over_a_seam, prof, gapPenalty);
                                D[i][j] = inner_score;
                                for (int n = 0; n < saved_row.length; n++)
                                    A[i][n + (prev_j + 1)] = saved_row[n];
                                for (int n = 0; n < saved_col.length; n++)
                                    A[n + (prev_i + 1)][j] = saved_col[n];
                            }
                            double aligned_score = A[prev_i][prev_j] + inner_score;
                            double gap_sum = 0.0;
                            double row_inner;
                            if (row_start == row_end && !over_a_seam) {
                                int first_k;
                                for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                                for (int k = first_k; k <= prev_i; k++)
                                    gap_sum += prof.getScore("-", k);
                                row_inner = gap_sum + B[i][j];
                            } else {
                                // For a single column range, the swap starts at the first column
                                // of its circle and runs to prev_j.
                                int first_col = col_start;
                                if (col_start == col_end)
                                    first_col = c.firstAlongCircle(col_start);
                                double[] saved = new double[prev_j - first_col + 1];
                                for (int n = 0; n < saved.length; n++) {
                                    saved[n] = A[i][n + first_col];
                                    A[i][n + first_col] = B[i][n + first_col];
                                }
                                // Rows prev_i+1..i are scored against column j alone, with
                                // over_a_seam off.
                                row_inner = profileDetector(r, prev_i + 1, i, c, j, j, A, B, C, D, trA, trB, trC, trD,
                                        false, prof, gapPenalty);
                                B[i][j] = row_inner;
                                int first_k;
                                for (first_k = r.firstAlongCircle(i); r.getComponent(first_k) > r.seqLength(); first_k = r.firstAlongCircle(first_k - 1)) {}
                                for (int k = first_k; k <= prev_i; k++)
                                    row_inner += prof.getScore("-", k);
                                for (int n = 0; n < saved.length; n++)
                                    A[i][n + first_col] = saved[n];
                            }
                            double unused_score_2 = 0.0;
                            double col_inner;
                            if (col_start == col_end && !over_a_seam) {
                                int start_2 = r.getComponent(r.firstAlongCircle(i));
                                int unused_k = 0;
                                int i_2;
                                if (start_2 < r.seqLength())  {  i_2 = start_2;  }
                                else                          {  i_2 = start_2 / r.seqLength() - 1;  }
                                if (i_2 == 0) {
                                    col_inner = C[j][i];
                                } else {
                                    int start_3 = c.getComponent(c.firstAlongCircle(j));
                                    int unused_n = 0;
                                    int j_2;
                                    if (start_3 < c.seqLength())  {  j_2 = start_3;  }
                                    else                          {  j_2 = start_3 / c.seqLength() - 1;  }
                                    col_inner = C[j][i] + (j_component - j_2) * gapPenalty;
                                }
                            } else {
                                int first_row = row_start;
                                if (row_start == row_end)
                                    first_row = r.firstAlongCircle(row_start);
                                double[] saved = new double[prev_i - first_row + 1];
                                for (int n = 0; n < saved.length; n++) {
                                    saved[n] = A[n + first_row][j];
                                    A[n + first_row][j] = C[j][n + first_row];
                                }
                                // Row i is scored against columns prev_j+1..j, with over_a_seam
                                // off.
                                col_inner = profileDetector(r, i, i, c, prev_j + 1, j, A, B, C, D, trA, trB, trC, trD,
                                        false, prof, gapPenalty);
                                C[j][i] = col_inner;
                                int start_2 = r.getComponent(r.firstAlongCircle(i));
                                int unused_k = 0;
                                int i_2;
                                if (start_2 < r.seqLength())  {  i_2 = start_2;  }
                                else                          {  i_2 = start_2 / r.seqLength() - 1;  }
                                if (i_2 != 0) {
                                    int start_3 = c.getComponent(c.firstAlongCircle(j));
                                    int unused_n = 0;
                                    int j_2;
                                    if (start_3 < c.seqLength())  {  j_2 = start_3;  }
                                    else                          {  j_2 = start_3 / c.seqLength() - 1;  }
                                    col_inner += (j_component - j_2) * gapPenalty;
                                }
                                for (int n = 0; n < saved.length; n++)
                                    A[n + first_row][j] = saved[n];
                            }
                            double row_sum = 0.0;
                            for (int k = prev_i + 1; k <= i; k++)
                                row_sum += prof.getScore("-", k);
                            double row_gap = row_sum + A[prev_i][j];
                            int paired = c.getPairedBase(j_component);
                            double col_gap = A[i][prev_j] + (paired - j_component + 1) * gapPenalty;
                            // Ties are resolved in this order: aligned (1), row_inner (4),
                            // col_inner (5), row gap (2), column gap (3).
                            A[i][j] = Math.max(aligned_score, Math.max(row_gap, Math.max(col_gap, Math.max(row_inner, col_inner))));
                            if (aligned_score >= row_gap && aligned_score >= col_gap && aligned_score >= row_inner && aligned_score >= col_inner)
                                trA[i][j] = 1;
                            else if (row_inner >= row_gap && row_inner >= col_gap && row_inner >= col_inner)
                                trA[i][j] = 4;
                            else if (col_inner >= row_gap && col_inner >= col_gap)
                                trA[i][j] = 5;
                            else if (row_gap >= col_gap)
                                trA[i][j] = 2;
                            else
                                trA[i][j] = 3;
                        }
                        starting_j_value = start_j % c.seqLength();
                    }
                    prev_j = j;
                    j = c.nextAlongCircle(j);
                    if (j != -1) {
                        start_j = c.getComponent(j);
                        if (start_j < c.seqLength())  {  j_component = start_j;  }
                        else                          {  j_component = start_j / c.seqLength() - 1;  }
                    }
                    if (j == -1 || j > col_end) {
                        // After an encoded row, the start value is the remainder.
                        starting_i_value = start_i % r.seqLength();
                        break;
                    }
                }
            }

            prev_i = i;
            // nextAlongCircle gives -1 past the last row. The fill stops there or once i passes
            // row_end.
            i = r.nextAlongCircle(i);
            if(i != -1)
            {
                start_i = r.getComponent(i);
                if (start_i < r.seqLength())
                {     i_component = start_i;  }
                else
                {     i_component =  start_i / r.seqLength() - 1;   }
            }
        }while(i != -1 && i <= row_end);

        // The last cell filled holds the score of the whole range.
        return A[row_end][col_end];
    }

}
