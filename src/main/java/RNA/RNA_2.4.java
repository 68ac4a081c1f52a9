package RNA;

/**
 * Traceback over a pair of RNAs whose positions run along a circle, where beforeAlongCircle
 * returns -1 when a position has no predecessor. Each branch reads its own code table, and the
 * same code means different moves in different branches.
 */
public class RNA_2 {

    // Traces back through the alignment matrices from the given end positions, recording matched bases
    // and base pairs in bestPairedRNA1 and bestPairedRNA2. Returns -1 on an unexpected traceback value.
    private static int map2D(RNA_2 testRNA, int startPosRNA1, int endPosRNA1, int[] bestPairedRNA1, RNA_2 otherRNA, int startPosRNA2, int endPosRNA2, int[] bestPairedRNA2, byte[][] fmat, byte[][] dmat, byte[][] dmattb, byte[][] dmatta, boolean boundOnRNA1, boolean boundOnRNA2, Matcher baseMatchTable) {

        // An incoming bound flag is kept only if its end position has a predecessor along the
        // circle.
        boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1 && boundOnRNA1;
        boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1 && boundOnRNA2;

        int letterLocationRNA1, letterLocationRNA2, tempEndPosition1 = 0, tempEndPosition2 = 0, tempStartPosition1 = 0, tempStartPosition2 = 0;


        // The body runs once before the range test, so both end positions must already index the
        // matrices.
        do {


            letterLocationRNA1 = testRNA.getComponent(endPosRNA1);
            letterLocationRNA2 = otherRNA.getComponent(endPosRNA2);

            // A component below seqLength is a single base; a larger one encodes a base pair,
            // unpacked in the pair branch below.
            boolean arrayPositionRNA1Real = letterLocationRNA1 < testRNA.seqLength();
            boolean arrayPositionRNA2Real = letterLocationRNA2 < otherRNA.seqLength();


            if (arrayPositionRNA1Real && arrayPositionRNA2Real) {
                int score = 0;

                // A null table falls back to the static baseMatch; otherwise the table's score is
                // cast to int before the score > 0 test.
                if (baseMatchTable == null) {
                    score = baseMatch(testRNA.getBaseBond(endPosRNA1), otherRNA.getBaseBond(endPosRNA2));
                } else {
                    score = (int) baseMatchTable.baseMatch(testRNA.getBaseBond(endPosRNA1), otherRNA.getBaseBond(endPosRNA2));
                }

                // Both single bases: code 2 steps RNA2 back, 3 steps RNA1 back, and 1 steps both
                // back.
                if (fmat[endPosRNA1][endPosRNA2] == 2) {
                    endPosRNA2 = otherRNA.beforeAlongCircle(endPosRNA2);
                    // Each step recomputes the bound flag from the new position, so the value
                    // passed in is dropped after the first move.
                    boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                } else if (fmat[endPosRNA1][endPosRNA2] == 3) {
                    endPosRNA1 = testRNA.beforeAlongCircle(endPosRNA1);
                    boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                } else if ((fmat[endPosRNA1][endPosRNA2] == 1) && (score > 0)) {
                    // Partners are stored 1-based, so index 0 is stored as 1. A diagonal step
                    // records a pair only when the base score is positive.
                    bestPairedRNA1[letterLocationRNA1] = letterLocationRNA2 + 1;
                    bestPairedRNA2[letterLocationRNA2] = letterLocationRNA1 + 1;
                    endPosRNA1 = testRNA.beforeAlongCircle(endPosRNA1);
                    endPosRNA2 = otherRNA.beforeAlongCircle(endPosRNA2);

                    boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                    boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                } else if (fmat[endPosRNA1][endPosRNA2] == 1) {
                    endPosRNA1 = testRNA.beforeAlongCircle(endPosRNA1);
                    endPosRNA2 = otherRNA.beforeAlongCircle(endPosRNA2);
                    boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                    boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                } else {
                    return -1;
                }
            } else if (arrayPositionRNA1Real) {
                if (boundOnRNA2) {
                    if (fmat[endPosRNA1][endPosRNA2] == 1) {
                        endPosRNA2 = otherRNA.beforeAlongCircle(endPosRNA2);
                        boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                    } else if (fmat[endPosRNA1][endPosRNA2] == 2) {
                        endPosRNA1 = testRNA.beforeAlongCircle(endPosRNA1);
                        boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                    } else if (fmat[endPosRNA1][endPosRNA2] == 3) {

                        // Code 3 restarts traceback on RNA2's segment after its predecessor,
                        // unbound there. This call returns 1 once that recursion finishes,
                        // whatever the recursion returned.
                        map2D(testRNA, startPosRNA1, endPosRNA1, bestPairedRNA1, otherRNA, otherRNA.beforeAlongCircle(endPosRNA2) + 1, endPosRNA2, bestPairedRNA2, fmat, dmat, dmattb, dmatta, boundOnRNA1, false, baseMatchTable);
                        return 1;
                    } else {
                        return -1;
                    }
                } else if (!boundOnRNA2) {
                    // dmatta is indexed [RNA2 position][RNA1 position], transposed from dmattb.
                    if (dmatta[endPosRNA2][endPosRNA1] == 11) {
                        // Steps back by plain index, not along the circle.
                        endPosRNA2 = endPosRNA2 - 1;
                        boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                    } else if (dmatta[endPosRNA2][endPosRNA1] == 12) {
                        endPosRNA1 = testRNA.beforeAlongCircle(endPosRNA1);
                        boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                    } else {
                        return -1;
                    }
                }

            } else if (arrayPositionRNA2Real) {
                if (boundOnRNA1) {
                    if (fmat[endPosRNA1][endPosRNA2] == 1) {
                        endPosRNA1 = testRNA.beforeAlongCircle(endPosRNA1);
                        boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                    } else if (fmat[endPosRNA1][endPosRNA2] == 2) {
                        endPosRNA2 = otherRNA.beforeAlongCircle(endPosRNA2);
                        boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;

                    } else if (fmat[endPosRNA1][endPosRNA2] == 3) {
                        map2D(testRNA, testRNA.beforeAlongCircle(endPosRNA1) + 1, endPosRNA1, bestPairedRNA1, otherRNA, startPosRNA2, endPosRNA2, bestPairedRNA2,  fmat, dmat, dmattb, dmatta, false, boundOnRNA2, baseMatchTable);
                        return 1;
                    } else {
                        return -1;
                    }
                } else if (!boundOnRNA1) {
                    if (dmattb[endPosRNA1][endPosRNA2] == 11) {
                        endPosRNA1 = endPosRNA1 - 1;
                        boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                    } else if (dmattb[endPosRNA1][endPosRNA2] == 12) {
                        endPosRNA2 = otherRNA.beforeAlongCircle(endPosRNA2);
                        boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                    } else {
                        return -1;
                    }
                }
            } else if (boundOnRNA1 && boundOnRNA2) {

                // Split points: each region divides into [start, tempEnd - 1] and [tempEnd, end].
                tempEndPosition1 = testRNA.beforeAlongCircle(endPosRNA1) + 1;
                tempEndPosition2 = otherRNA.beforeAlongCircle(endPosRNA2) + 1;
                tempStartPosition1 = startPosRNA1;
                tempStartPosition2 = startPosRNA2;

                    // In this branch code 2 steps RNA1 and code 3 steps RNA2, the reverse of the
                    // single-base branch.
                    if (fmat[endPosRNA1][endPosRNA2] == 2) {
                        endPosRNA1 = testRNA.beforeAlongCircle(endPosRNA1);
                        boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;

                    } else if (fmat[endPosRNA1][endPosRNA2] == 3) {
                        endPosRNA2 = otherRNA.beforeAlongCircle(endPosRNA2);
                        boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;

                    } else if (fmat[endPosRNA1][endPosRNA2] == 1) {


                        // Prefixes before the split are traced first, with bound flags taken from
                        // whether their ends have predecessors. The trailing segments follow,
                        // unbound.
                        map2D(testRNA, tempStartPosition1, tempEndPosition1 - 1, bestPairedRNA1 , otherRNA, tempStartPosition2, tempEndPosition2 - 1, bestPairedRNA2, fmat, dmat, dmattb, dmatta,  testRNA.beforeAlongCircle(tempEndPosition1 - 1) != -1, otherRNA.beforeAlongCircle(tempEndPosition2 - 1) != -1, baseMatchTable);
                        //Make sure that the pointers passed to this recursive function as yet unedited so the recursive function will run properly
                        map2D(testRNA, tempEndPosition1, endPosRNA1, bestPairedRNA1, otherRNA, tempEndPosition2, endPosRNA2, bestPairedRNA2, fmat, dmat, dmattb, dmatta,  false, false, baseMatchTable);

                        return 1;

                    } else if (fmat[endPosRNA1][endPosRNA2] == 5) {
                        // Code 5 keeps all of RNA1 and traces only RNA2's trailing segment.
                        map2D(testRNA, startPosRNA1, endPosRNA1, bestPairedRNA1, otherRNA, tempEndPosition2, endPosRNA2, bestPairedRNA2,  fmat, dmat, dmattb, dmatta, boundOnRNA1, false, baseMatchTable);
                        return 1;
                    } else if (fmat[endPosRNA1][endPosRNA2] == 4) {
                        // Code 4 keeps all of RNA2 and traces only RNA1's trailing segment.
                        map2D(testRNA, tempEndPosition1, endPosRNA1, bestPairedRNA1, otherRNA, tempStartPosition2, endPosRNA2, bestPairedRNA2, fmat, dmat, dmattb, dmatta, false, boundOnRNA2, baseMatchTable);
                        return 1;
                    } else {
                        return -1;
                    }


            } else if (boundOnRNA1) {
                tempEndPosition1 = testRNA.beforeAlongCircle(endPosRNA1) + 1;
                // Only RNA1 bound: 1 traces its trailing segment, 2 the part before it, and 3
                // steps RNA2 back by index.
                if (dmatta[endPosRNA2][endPosRNA1] == 1) {
                    map2D(testRNA, tempEndPosition1, endPosRNA1, bestPairedRNA1, otherRNA, startPosRNA2, endPosRNA2, bestPairedRNA2, fmat, dmat, dmattb, dmatta, false, false, baseMatchTable);
                    return 1;
                } else if (dmatta[endPosRNA2][endPosRNA1] == 2) {
                    map2D(testRNA, startPosRNA1, tempEndPosition1 - 1, bestPairedRNA1, otherRNA, startPosRNA2, endPosRNA2, bestPairedRNA2, fmat, dmat, dmattb, dmatta, testRNA.beforeAlongCircle(tempEndPosition1 - 1) != -1 , false, baseMatchTable);
                    return 1;
                } else if (dmatta[endPosRNA2][endPosRNA1] == 3) {
                    endPosRNA2 = endPosRNA2 - 1;
                    boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                } else {
                    return -1;
                }
            } else if (boundOnRNA2) {
                tempEndPosition2 = otherRNA.beforeAlongCircle(endPosRNA2) + 1;

                // Mirror of the RNA1-bound case, read from dmattb.
                if (dmattb[endPosRNA1][endPosRNA2] == 1) {
                    map2D(testRNA, startPosRNA1, endPosRNA1, bestPairedRNA1, otherRNA, tempEndPosition2, endPosRNA2,  bestPairedRNA2, fmat, dmat, dmattb, dmatta, false, false,  baseMatchTable);
                    return 1;
                } else if (dmattb[endPosRNA1][endPosRNA2] == 2) {
                    map2D(testRNA, startPosRNA1, endPosRNA1, bestPairedRNA1, otherRNA, startPosRNA2, tempEndPosition2 - 1, bestPairedRNA2, fmat, dmat, dmattb, dmatta, false, otherRNA.beforeAlongCircle(tempEndPosition2 - 1) != -1, baseMatchTable);
                    return 1;
                } else if (dmattb[endPosRNA1][endPosRNA2] == 3) {
                    endPosRNA1 = endPosRNA1 - 1;
                    boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                } else {
                    return -1;
                }
            } else if (!boundOnRNA1 && !boundOnRNA2) {
                int score = 0;

                if (baseMatchTable == null) {
                    score = baseMatch(testRNA.getBaseBond(endPosRNA1), otherRNA.getBaseBond(endPosRNA2));
                } else {
                    score = (int) baseMatchTable.baseMatch(testRNA.getBaseBond(endPosRNA1), otherRNA.getBaseBond(endPosRNA2));
                }

                if (dmat[endPosRNA1][endPosRNA2] == 3) {
                    endPosRNA2 = endPosRNA2 - 1;
                    boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                } else if (dmat[endPosRNA1][endPosRNA2] == 2) {
                    endPosRNA1 = endPosRNA1 - 1;
                    boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;

                } else if ((dmat[endPosRNA1][endPosRNA2] == 1) && (score > 0)) {

                    // Unpacks the pair code. With seqLength 10, a component of 35 gives i = 35 /
                    // 10 - 1 = 2 and j = 35 % 10 = 5.
                    int i = (int) (letterLocationRNA1 / testRNA.seqLength()) - 1;
                    int j = letterLocationRNA1 % testRNA.seqLength();
                    int l = (int) (letterLocationRNA2 / otherRNA.seqLength()) - 1;
                    int k = letterLocationRNA2 % otherRNA.seqLength();

                    // Both bases of each pair get partners in the other RNA, again 1-based.
                    bestPairedRNA1[i] = l + 1;
                    bestPairedRNA1[j] = k + 1;
                    bestPairedRNA2[l] = i + 1;
                    bestPairedRNA2[k] = j + 1;
                    endPosRNA1 = endPosRNA1 - 1;
                    endPosRNA2 = endPosRNA2 - 1;
                    boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                    boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;
                } else if (dmat[endPosRNA1][endPosRNA2] == 1) {
                    endPosRNA1 = endPosRNA1 - 1;
                    endPosRNA2 = endPosRNA2 - 1;

                    boundOnRNA1 = testRNA.beforeAlongCircle(endPosRNA1) != -1;
                    boundOnRNA2 = otherRNA.beforeAlongCircle(endPosRNA2) != -1;

                } else {
                    return -1;
                }
            }

        } while ((startPosRNA1 <= endPosRNA1) && (startPosRNA2 <= endPosRNA2));
        //Reached once either end position has moved before its start position

        return 1;

    }
}
