package RNA;

public class RNA_2 {
   /**
    * Position numbers used as i1/j2 and as component indices are measured against seqLength(); the
    * component decoding below depends on that length.
    */
   private String sequence;
   /**
    * Each '*' in this string is counted when building conserved_factor in localAligner; a null
    * string leaves the count at 0.
    */
   public String conserved;
   /**
    * Fixed at 1000 entries whatever the sequence length; passed unchanged to baseMatch2 as seq1's
    * factors.
    */
   public double[] factors_for_conserved = new double[1000];
   /**
    * A value of 1 skips the '*' count in localAligner, so temp_conserved stays null and
    * conserved_factor is 0; the value is also passed to baseMatch2.
    */
   public int flag;

   //////////////////////////////////////////////////////////////////////////////
   // Local Alignment Methods
   //////////////////////////////////////////////////////////////////////////////

   // Local alignment of start1..end1 of seq1 against start2..end2 of seq2;
   // the byte arrays record the choices made, for backtracking
   private static double localAligner(RNA_2 seq1, int start1, int end1,
                                      RNA_2 seq2, int start2, int end2,
                                      double[][] scoreA,
                                      double[][] scoreB, double[][] scoreC,
                                      double[][] maxScore, double[][] scoreD,
                                      byte[][] trackA, byte[][] trackB,
                                      byte[][] trackC, byte[][] trackD,
                                      byte[][] trackE, byte[][] trackF,
                                      byte[][] trackG, boolean determine,
                                      Matcher match, double g) {
      // All tables are shared with the recursive calls. scoreA, scoreB, scoreD, maxScore and
      // trackA/B/C/D/F are indexed [seq1 position][seq2 position]; scoreC, trackE and trackG are
      // indexed [seq2 position][seq1 position]. g is added once per gap position. maxScore is the
      // local table floored at 0; scoreA is not floored.
      double max = 0.0;
      int previousI1;
      int previousJ2;
      int i1 = start1, j2;
      int i1_component, j2_component;
      int i1_u, j2_u, i1_u_, j2_u_;
      double temp;
      double conserved_factor;
      String temp_conserved = null;

      previousI1 = start1;
      double lengthOfSequence1 = (double) seq1.seqLength();

      // seq1's conserved string takes precedence over seq2's. Both branches are gated on
      // seq1.flag, even the one that reads seq2.
      if ((seq1.conserved != null) && (seq1.flag != 1)) {
         temp = seq1.conserved.length();
         temp_conserved = seq1.conserved;
         int counter = 0;
         for (int i = 0; i < temp; i++) {
            if (temp_conserved.substring(i, i + 1).equals("*")) {
               counter = counter + 1;
            }
         }
         // counter is the number of '*' characters. For "*..**" it is 3, and with a seq1 of 12
         // positions conserved_factor becomes 3 / 12 = 0.25. A seq1 of length 0 makes that
         // division give NaN or infinity.
         max = counter;
         temp_conserved = seq1.conserved;
      } else if ((seq2.conserved != null) && (seq1.flag != 1)) {
         temp = seq2.conserved.length();
         temp_conserved = seq2.conserved;
         int counter = 0;
         for (int i = 0; i < temp; i++) {
            if (temp_conserved.substring(i, i + 1).equals("*")) {
               counter = counter + 1;
            }
         }
         max = (double) counter;
         temp_conserved = seq2.conserved;
      }

      // fraction of conserved positions relative to the length of seq1
      conserved_factor = max / lengthOfSequence1;

      // A single-position call starts from the position before start1 on its circle, so reads of
      // the previous row use that row. When start1 is first on its circle, previousI1 stays equal
      // to start1, and the tests "previousI1 == start1 && start1 == end1" below detect exactly
      // this case.
      if (start1 == end1 && seq1.beforeAlongCircle(start1) != -1) {
         previousI1 = seq1.beforeAlongCircle(start1);
      }

      // a component below seqLength is a single base; otherwise it encodes a base pair
      i1_component = seq1.getComponent(i1);
      if (i1_component < seq1.seqLength()) {
         i1_u = i1_component;
         i1_u_ = i1_component;
      } else {
         // With seqLength 10, component 37 gives i1_u = 7 and i1_u_ = 2. For a single base both
         // hold the component itself.
         i1_u = i1_component % seq1.seqLength();
         i1_u_ = i1_component / seq1.seqLength() - 1;
      }

      // This is a do-while, so start1 is processed once even when it lies past end1.
      do {
         if (i1_component < seq1.seqLength()) {
            // i1 is a single base of seq1
            j2 = start2;
            previousJ2 = j2;
            // This is the same predecessor rule as for seq1. previousJ2 stays at start2 when
            // start2 is first on its circle.
            if (start2 == end2 && seq2.beforeAlongCircle(start2) != -1) {
               previousJ2 = seq2.beforeAlongCircle(start2);
            }
            j2_component = seq2.getComponent(j2);
            if (j2_component < seq2.seqLength()) {
               j2_u = j2_component;
               j2_u_ = j2_component;
            } else {
               j2_u = j2_component % seq2.seqLength();
               j2_u_ = j2_component / seq2.seqLength() - 1;
            }

            while (true) {
               if (j2_component < seq2.seqLength()) {
                  // base against base
                  double baseMatch1;
                  // Without a Matcher, the static baseMatch scores the two base bonds and a line
                  // is printed for every such cell.
                  if (match == null) {
                     baseMatch1 = baseMatch(seq1.getBaseBond(i1), seq2.getBaseBond(j2));
                     System.out.println("match is null");
                  } else {
                     int component_seq1 = seq1.getComponent(i1);
                     int component_seq1_u_;
                     int component_seq1_i;
                     // For a single base, component_seq1_i is -1. For a pair, baseMatch2 gets both
                     // decoded indices: the quotient part and the remainder part.
                     if (component_seq1 < seq1.sequence.length()) {
                        component_seq1_u_ = component_seq1;
                        component_seq1_i = -1;
                     } else {
                        component_seq1_u_ = component_seq1 / seq1.seqLength() - 1;
                        component_seq1_i = component_seq1 % seq1.seqLength();
                     }
                     baseMatch1 = match.baseMatch2(seq1.flag, seq1.getBaseBond(i1), seq2.getBaseBond(j2),
                           component_seq1_u_, component_seq1_i, temp_conserved, conserved_factor,
                           seq1.factors_for_conserved);
                  }

                  double matchLocal;
                  double matchScore;
                  // This is the boundary case: the diagonal has no predecessor cell. That happens
                  // when one side is a single position without a predecessor, or is the first
                  // position of a multi-position range. The local score restarts at baseMatch1
                  // alone.
                  if (previousI1 == start1 && start1 == end1 || previousJ2 == start2 && start2 == end2
                        || start1 == i1 && start1 != end1 || start2 == j2 && start2 != end2) {
                     matchLocal = baseMatch1;
                     int trueJ1Use = seq1.getComponent(seq1.firstAlongCircle(i1));
                     int k1;
                     if (trueJ1Use < seq1.seqLength()) {
                        k1 = trueJ1Use;
                     } else {
                        k1 = trueJ1Use / seq1.seqLength() - 1;
                     }
                     int trueJ2Use = seq2.getComponent(seq2.firstAlongCircle(j2));
                     int k2;
                     if (trueJ2Use < seq2.seqLength()) {
                        k2 = trueJ2Use;
                     } else {
                        k2 = trueJ2Use / seq2.seqLength() - 1;
                     }
                     // Gaps are charged from the first position of each circle up to the current
                     // one. With i1_u_ 5, k1 3, j2_u_ 4, k2 4 and g = -1, this gives -2 + 0 +
                     // baseMatch1.
                     matchScore = (i1_u_ - k1) * g + (j2_u_ - k2) * g + baseMatch1;
                  } else {
                     // Inside the range, each table extends its own previous diagonal cell.
                     matchLocal = maxScore[previousI1][previousJ2] + baseMatch1;
                     matchScore = scoreA[previousI1][previousJ2] + baseMatch1;
                  }

                  double leftLocal;
                  double left;
                  // j2 has no usable predecessor here, so the local value restarts at 0. The other
                  // score charges every seq1 position up to i1 plus one more gap. With component
                  // 5, first 2 and g = -1 that is 4 * -1 + -1 = -5.
                  if (previousJ2 == start2 && start2 == end2 || start2 == j2 && start2 != end2) {
                     leftLocal = 0.0;
                     int firstComponent = seq1.getComponent(seq1.firstAlongCircle(i1));
                     int first;
                     if (firstComponent < seq1.seqLength()) {
                        first = firstComponent;
                     } else {
                        first = firstComponent / seq1.seqLength() - 1;
                     }
                     left = (seq1.getComponent(i1) - first + 1) * g + g;
                  } else {
                     leftLocal = maxScore[i1][previousJ2] + g;
                     left = scoreA[i1][previousJ2] + g;
                  }

                  double downLocal;
                  double down;
                  // This mirrors the left case for seq1: i1 has no usable predecessor.
                  if (previousI1 == start1 && start1 == end1 || start1 == i1 && start1 != end1) {
                     downLocal = 0.0;
                     int firstComponent = seq2.getComponent(seq2.firstAlongCircle(j2));
                     int first;
                     if (firstComponent < seq2.seqLength()) {
                        first = firstComponent;
                     } else {
                        first = firstComponent / seq2.seqLength() - 1;
                     }
                     down = (seq2.getComponent(j2) - first + 1) * g + g;
                  } else {
                     downLocal = maxScore[previousI1][j2] + g;
                     down = scoreA[previousI1][j2] + g;
                  }

                  // maxScore is floored at 0, which lets a local alignment restart; scoreA keeps
                  // negative values.
                  maxScore[i1][j2] = Math.max(0.0, Math.max(matchLocal, Math.max(leftLocal, downLocal)));
                  scoreA[i1][j2] = Math.max(matchScore, Math.max(left, down));
                  // trackA codes here: 1 diagonal, 2 from (i1, previousJ2), 3 from (previousI1,
                  // j2). Ties favor the diagonal, then code 2.
                  if (matchScore >= left && matchScore >= down) {
                     trackA[i1][j2] = 1;
                  } else if (left >= down) {
                     trackA[i1][j2] = 2;
                  } else {
                     trackA[i1][j2] = 3;
                  }
                  if (matchLocal >= leftLocal && matchLocal >= downLocal) {
                     trackB[i1][j2] = 1;
                  } else if (leftLocal >= downLocal) {
                     trackB[i1][j2] = 2;
                  } else {
                     trackB[i1][j2] = 3;
                  }
                  // j2_u keeps this position's value. After j2 advances and j2_u_ is refreshed,
                  // the next pair test compares j2_u_ with j2_u + 1.
                  j2_u = j2_component;
               } else {
                  // base against base pair
                  if (j2_u_ != j2_u + 1 && (end2 != start2 || determine)) {
                     // Reached when the pair's j2_u_ does not follow j2_u, the value left by the
                     // previous position, and the call is not a single non-determine position. The
                     // result is mirrored into scoreC and coded in trackE and trackG.
                     seq1.getComponent(i1);
                     int componentLastInLine = seq2.getPairedBase(j2_u_);
                     double paired;
                     // In determine mode a single seq2 position takes its array neighbour j2 - 1
                     // as predecessor, not its predecessor along the circle.
                     if (end2 == start2 && determine) {
                        previousJ2 = j2 - 1;
                        if (i1 == start1) {
                           // With getPairedBase(j2_u_) = 9, j2_u_ = 4 and g = -1, this gives (9 -
                           // 4 + 1) * -1 + -1 = -7.
                           paired = (componentLastInLine - j2_u_ + 1) * g + g;
                        } else {
                           paired = scoreC[j2][previousI1] + g;
                        }
                     } else if (previousI1 == start1 && start1 == end1 || i1 == start1 && start1 != end1) {
                        paired = (componentLastInLine - j2_u_ + 2) * g;
                     } else {
                        paired = scoreC[j2][previousI1] + g;
                     }
                     // Extending costs 2 * g, the same as two single gaps.
                     double extend = scoreA[i1][previousJ2] + 2.0 * g;
                     scoreA[i1][j2] = Math.max(extend, paired);
                     // scoreC holds the same value with the indices swapped. Later pair steps read
                     // it as a column through scoreC[j2][...].
                     scoreC[j2][i1] = scoreA[i1][j2];
                     maxScore[i1][j2] = Math.max(0.0, scoreA[i1][j2]);
                     // Ties go to paired (code 12) over extend (code 11); trackG and trackE
                     // receive the same code.
                     if (paired >= extend) {
                        trackG[j2][i1] = 12;
                     } else {
                        trackG[j2][i1] = 11;
                     }
                     if (paired >= extend) {
                        trackE[j2][i1] = 12;
                     } else {
                        trackE[j2][i1] = 11;
                     }
                  } else {
                     // A non-determine single-position call takes the predecessor along the
                     // circle.
                     if (end2 == start2 && !determine) {
                        previousJ2 = seq2.beforeAlongCircle(j2);
                     }
                     double innerLocal;
                     double innerScore;
                     // A non-determine single-position call reads the stored scoreC value instead
                     // of recursing. Only the local copy is floored at 0.
                     if (end2 == start2 && !determine) {
                        innerLocal = scoreC[j2][i1];
                        if (innerLocal < 0.0) {
                           innerLocal = 0.0;
                        }
                        int firstComponent = seq2.getComponent(seq2.firstAlongCircle(j2));
                        int first;
                        if (firstComponent < seq2.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq2.seqLength() - 1;
                        }
                        // This adds gaps for seq2 positions from the circle's first up to the
                        // pair. With j2_u_ 6, first 2 and g = -1.5 that adds -6.
                        innerScore = scoreC[j2][i1] + (j2_u_ - first) * g;
                     } else {
                        int rangeStart = start1;
                        if (start1 == end1) {
                           rangeStart = seq1.firstAlongCircle(i1);
                        }
                        // temporarily replace the column by the inside scores, then restore it
                        double[] savedLocal = new double[i1 - rangeStart + 1];
                        // The copy covers rows rangeStart..i1 inclusive. If rangeStart were above
                        // i1 the size would be negative and the allocation would throw
                        // NegativeArraySizeException.
                        double[] savedScore = new double[i1 - rangeStart + 1];
                        for (int k = 0; k < savedLocal.length; k++) {
                           savedLocal[k] = maxScore[k + rangeStart][j2];
                           maxScore[k + rangeStart][j2] = scoreC[j2][k + rangeStart];
                           savedScore[k] = scoreA[k + rangeStart][j2];
                           scoreA[k + rangeStart][j2] = scoreC[j2][k + rangeStart];
                        }
                        // The return value is the recursion's maxScore[i1][j2]. It must be taken
                        // before the restore loop, which overwrites that same cell.
                        innerLocal = localAligner(seq1, i1, i1, seq2, previousJ2 + 1, j2, scoreA, scoreB, scoreC,
                              maxScore, scoreD, trackA, trackB, trackC, trackD, trackE, trackF, trackG, determine,
                              match, g);
                        int firstComponent = seq2.getComponent(seq2.firstAlongCircle(j2));
                        int first;
                        if (firstComponent < seq2.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq2.seqLength() - 1;
                        }
                        innerScore = scoreC[j2][i1] + (j2_u_ - first) * g;
                        // Restoring after the recursion returns lets the cells outside this pair
                        // step keep their normal values; cell [i1][j2] is rewritten just below
                        // anyway.
                        for (int k = 0; k < savedLocal.length; k++) {
                           maxScore[k + rangeStart][j2] = savedLocal[k];
                           scoreA[k + rangeStart][j2] = savedScore[k];
                        }
                     }
                     int componentLastInLine = seq2.getPairedBase(j2_u_);
                     // With getPairedBase(j2_u_) = 9, j2_u_ = 4 and g = -1, the pair costs (9 - 4
                     // + 1) * -1 = -6 on top of the left cell.
                     double pairLocal = maxScore[i1][previousJ2] + (componentLastInLine - j2_u_ + 1) * g;
                     double pairScore = scoreA[i1][previousJ2] + (componentLastInLine - j2_u_ + 1) * g;
                     seq1.getComponent(i1);
                     double downLocal;
                     double down;
                     if (previousI1 == start1 && start1 == end1 || start1 == i1 && start1 != end1) {
                        downLocal = 0.0;
                        int firstComponent = seq2.getComponent(seq2.firstAlongCircle(j2));
                        int first;
                        if (firstComponent < seq2.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq2.seqLength() - 1;
                        }
                        down = (componentLastInLine - first + 1) * g + g;
                     } else {
                        downLocal = maxScore[previousI1][j2] + g;
                        down = scoreA[previousI1][j2] + g;
                     }
                     double best = Math.max(pairScore, Math.max(down, innerScore));
                     double bestLocal = Math.max(0.0, Math.max(pairLocal, Math.max(downLocal, innerLocal)));
                     scoreA[i1][j2] = best;
                     maxScore[i1][j2] = bestLocal;
                     // trackA/trackB codes here: 3 inner, 2 down, 1 pair. Ties favor inner, then
                     // down.
                     if (innerScore >= pairScore && innerScore >= down) {
                        trackA[i1][j2] = 3;
                     } else if (down >= pairScore) {
                        trackA[i1][j2] = 2;
                     } else {
                        trackA[i1][j2] = 1;
                     }
                     if (innerLocal >= pairLocal && innerLocal >= downLocal) {
                        trackB[i1][j2] = 3;
                     } else if (downLocal >= pairLocal) {
                        trackB[i1][j2] = 2;
                     } else {
                        trackB[i1][j2] = 1;
                     }
                  }
                  // For a pair, j2_u keeps the remainder part, which the next pair test compares
                  // with.
                  j2_u = j2_component % seq2.seqLength();
               }

               previousJ2 = j2;
               // j2_u_ is refreshed before the exit test, so the next iteration's pair test
               // already sees the new position.
               j2 = seq2.nextAlongCircle(j2);
               if (j2 != -1) {
                  j2_component = seq2.getComponent(j2);
                  if (j2_component < seq2.seqLength()) {
                     j2_u_ = j2_component;
                  } else {
                     j2_u_ = j2_component / seq2.seqLength() - 1;
                  }
               }
               // The row ends when nextAlongCircle returns -1 or an index above end2.
               if (j2 == -1 || j2 > end2) {
                  // i1_u keeps this row's value for the next row's test of i1_u_ against i1_u + 1.
                  i1_u = i1_component;
                  break;
               }
            }
         } else {
            // i1 is a base pair of seq1
            j2 = start2;
            previousJ2 = j2;
            if (end2 == start2 && seq2.beforeAlongCircle(start2) != -1) {
               previousJ2 = seq2.beforeAlongCircle(start2);
            }
            j2_component = seq2.getComponent(j2);
            if (j2_component < seq2.seqLength()) {
               j2_u = j2_component;
               j2_u_ = j2_component;
            } else {
               j2_u = j2_component % seq2.seqLength();
               j2_u_ = j2_component / seq2.seqLength() - 1;
            }

            while (true) {
               if (j2_component < seq2.seqLength()) {
                  // base pair against base
                  if (i1_u_ != i1_u + 1 && (end1 != start1 || determine)) {
                     // This mirrors the seq2-pair case with the roles swapped. The result goes
                     // into scoreB and scoreA and is coded in trackF and trackD.
                     int pairedInLine = seq1.getPairedBase(i1_u_);
                     seq2.getComponent(j2);
                     // This is set for every call in this branch. previousI1 stays at i1 - 1 for
                     // the rest of the row, until it is reset after the row ends.
                     previousI1 = i1 - 1;
                     double paired;
                     if (end1 == start1 && determine) {
                        if (j2 == start2) {
                           // With pairedInLine 8, i1_u_ 3 and g = -1, this gives (8 - 3 + 2) * -1
                           // = -7.
                           paired = (pairedInLine - i1_u_ + 2) * g;
                        } else {
                           paired = scoreB[i1][previousJ2] + g;
                        }
                     } else if (start2 == previousJ2 && start2 == end2 || j2 == start2 && start2 != end2) {
                        paired = (pairedInLine - i1_u_ + 2) * g;
                     } else {
                        paired = scoreB[i1][previousJ2] + g;
                     }
                     double extend = scoreA[previousI1][j2] + 2.0 * g;
                     double best = Math.max(extend, paired);
                     double bestLocal = Math.max(0.0, best);
                     maxScore[i1][j2] = bestLocal;
                     // scoreB keeps the result by [i1][j2]; later pair steps use it as a row.
                     scoreB[i1][j2] = best;
                     scoreA[i1][j2] = best;
                     if (paired >= extend) {
                        trackF[i1][j2] = 12;
                     } else {
                        trackF[i1][j2] = 11;
                     }
                     if (paired >= extend) {
                        trackD[i1][j2] = 12;
                     } else {
                        trackD[i1][j2] = 11;
                     }
                  } else {
                     if (end1 == start1 && !determine) {
                        // A non-determine single-position call takes the predecessor along the
                        // circle.
                        previousI1 = seq1.beforeAlongCircle(i1);
                     }
                     double innerLocal;
                     double innerScore;
                     if (end1 == start1 && !determine) {
                        // The stored scoreB value replaces a recursive call; only the local copy
                        // is floored.
                        innerLocal = scoreB[i1][j2];
                        if (innerLocal < 0.0) {
                           innerLocal = 0.0;
                        }
                        int firstComponent = seq1.getComponent(seq1.firstAlongCircle(i1));
                        int first;
                        if (firstComponent < seq1.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq1.seqLength() - 1;
                        }
                        innerScore = scoreB[i1][j2] + (i1_u_ - first) * g;
                     } else {
                        int rangeStart = start2;
                        if (start2 == end2) {
                           rangeStart = seq2.firstAlongCircle(rangeStart);
                        }
                        // temporarily replace the row by the inside scores, then restore it
                        double[] savedLocal = new double[j2 - rangeStart + 1];
                        // This covers columns rangeStart..j2 inclusive and is restored only after
                        // innerScore has read scoreB.
                        double[] savedScore = new double[j2 - rangeStart + 1];
                        for (int k = 0; k < savedLocal.length; k++) {
                           savedLocal[k] = maxScore[i1][k + rangeStart];
                           maxScore[i1][k + rangeStart] = scoreB[i1][k + rangeStart];
                           savedScore[k] = scoreA[i1][k + rangeStart];
                           scoreA[i1][k + rangeStart] = scoreB[i1][k + rangeStart];
                        }
                        // Here seq1 runs from previousI1 + 1 to i1 against the single position j2.
                        innerLocal = localAligner(seq1, previousI1 + 1, i1, seq2, j2, j2, scoreA, scoreB, scoreC,
                              maxScore, scoreD, trackA, trackB, trackC, trackD, trackE, trackF, trackG, determine,
                              match, g);
                        int firstComponent = seq1.getComponent(seq1.firstAlongCircle(i1));
                        int first;
                        if (firstComponent < seq1.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq1.seqLength() - 1;
                        }
                        innerScore = scoreB[i1][j2] + (i1_u_ - first) * g;
                        for (int k = 0; k < savedLocal.length; k++) {
                           maxScore[i1][k + rangeStart] = savedLocal[k];
                           scoreA[i1][k + rangeStart] = savedScore[k];
                        }
                     }
                     seq2.getComponent(j2);
                     int pairedInLine = seq1.getPairedBase(i1_u_);
                     double pairLocal = maxScore[previousI1][j2] + (pairedInLine - i1_u_ + 1) * g;
                     double pairScore = scoreA[previousI1][j2] + (pairedInLine - i1_u_ + 1) * g;
                     double leftLocal;
                     double left;
                     if (previousJ2 == start2 && start2 == end2 || j2 == start2 && start2 != end2) {
                        leftLocal = 0.0;
                        int firstComponent = seq1.getComponent(seq1.firstAlongCircle(i1));
                        int first;
                        if (firstComponent < seq1.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq1.seqLength() - 1;
                        }
                        left = (pairedInLine - first + 2) * g;
                     } else {
                        leftLocal = maxScore[i1][previousJ2] + g;
                        left = scoreA[i1][previousJ2] + g;
                     }
                     double best = Math.max(pairScore, Math.max(left, innerScore));
                     double bestLocal = Math.max(0.0, Math.max(pairLocal, Math.max(leftLocal, innerLocal)));
                     scoreA[i1][j2] = best;
                     maxScore[i1][j2] = bestLocal;
                     // trackA/trackB codes here: 3 inner, 2 left, 1 pair. Ties favor inner, then
                     // left.
                     if (innerScore >= pairScore && innerScore >= left) {
                        trackA[i1][j2] = 3;
                     } else if (left >= pairScore) {
                        trackA[i1][j2] = 2;
                     } else {
                        trackA[i1][j2] = 1;
                     }
                     if (innerLocal >= pairLocal && innerLocal >= leftLocal) {
                        trackB[i1][j2] = 3;
                     } else if (leftLocal >= pairLocal) {
                        trackB[i1][j2] = 2;
                     } else {
                        trackB[i1][j2] = 1;
                     }
                  }
                  j2_u = j2_component;
               } else {
                  // base pair against base pair
                  if (i1_u_ != i1_u + 1 && (start1 != end1 || determine)
                        || j2_u_ != j2_u + 1 && (start2 != end2 || determine)) {
                     // This branch covers at least one pair whose index does not follow the
                     // previous position. When both pairs qualify, they are scored directly;
                     // otherwise only the qualifying side's inner alignment is used.
                     if (i1_u_ != i1_u + 1 && (end1 != start1 || determine)) {
                        if (j2_u_ != j2_u + 1 && (end2 != start2 || determine)) {
                           double baseMatch1;
                           if (match == null) {
                              baseMatch1 = baseMatch(seq1.getBaseBond(i1), seq2.getBaseBond(j2));
                              System.out.println("Match is Null");
                           } else {
                              int component_seq1 = seq1.getComponent(i1);
                              int component_seq1_u_;
                              int component_seq1_i;
                              if (component_seq1 < seq1.sequence.length()) {
                                 component_seq1_u_ = component_seq1;
                                 component_seq1_i = -1;
                              } else {
                                 component_seq1_u_ = component_seq1 / seq1.seqLength() - 1;
                                 component_seq1_i = component_seq1 % seq1.seqLength();
                              }
                              baseMatch1 = match.baseMatch2(seq1.flag, seq1.getBaseBond(i1),
                                    seq2.getBaseBond(j2), component_seq1_u_, component_seq1_i, temp_conserved,
                                    conserved_factor, seq1.factors_for_conserved);
                           }
                           // In determine mode a single position uses its array neighbour as
                           // predecessor.
                           if (end1 == start1 && determine) {
                              previousI1 = i1 - 1;
                           }
                           if (end2 == start2 && determine) {
                              previousJ2 = j2 - 1;
                           }
                           double matchScore = scoreA[previousI1][previousJ2] + baseMatch1;
                           // closeI reads the seq2-major column in scoreC, and closeJ reads the
                           // row in scoreB. Each adds 2 * g.
                           double closeI = scoreC[j2][previousI1] + 2.0 * g;
                           double closeJ = scoreB[i1][previousJ2] + 2.0 * g;
                           double best = Math.max(matchScore, Math.max(closeI, closeJ));
                           scoreA[i1][j2] = best;
                           maxScore[i1][j2] = Math.max(best, 0.0);
                           // scoreD keeps the pair-against-pair result, which callers read as
                           // pairedInside or innerScore after recursing.
                           scoreD[i1][j2] = best;
                           // scoreC and scoreB are written only when the position is first on its
                           // circle.
                           if (seq1.beforeAlongCircle(i1) == -1) {
                              scoreC[j2][i1] = best;
                           }
                           if (seq2.beforeAlongCircle(j2) == -1) {
                              scoreB[i1][j2] = best;
                           }
                           // trackC codes: 1 match, 2 closeI, 3 closeJ. Ties favor match, then
                           // closeI.
                           if (matchScore >= closeI && matchScore >= closeJ) {
                              trackC[i1][j2] = 1;
                           } else if (closeI >= closeJ) {
                              trackC[i1][j2] = 2;
                           } else {
                              trackC[i1][j2] = 3;
                           }
                        } else {
                           if (start1 == end1 && determine) {
                              previousI1 = start1 - 1;
                           }
                           if (end2 == start2 && !determine) {
                              previousJ2 = seq2.beforeAlongCircle(j2);
                           }
                           double innerLocal;
                           double innerScore;
                           if (end2 == start2 && !determine) {
                              innerLocal = scoreD[i1][j2];
                              if (innerLocal < 0.0) {
                                 innerLocal = 0.0;
                              }
                              int firstComponent = seq2.getComponent(seq2.firstAlongCircle(j2));
                              int first;
                              if (firstComponent < seq2.seqLength()) {
                                 first = firstComponent;
                              } else {
                                 first = firstComponent / seq2.seqLength() - 1;
                              }
                              innerScore = scoreD[i1][j2] + (j2_u_ - first) * g;
                           } else {
                              int rangeStart = start1;
                              if (start1 == end1) {
                                 rangeStart = seq1.firstAlongCircle(start1 - 1);
                              }
                              double[] savedLocal = new double[i1 - rangeStart + 1];
                              double[] savedScore = new double[i1 - rangeStart + 1];
                              for (int k = 0; k < savedScore.length; k++) {
                                 savedLocal[k] = maxScore[k + rangeStart][j2];
                                 maxScore[k + rangeStart][j2] = scoreC[j2][k + rangeStart];
                                 savedScore[k] = scoreA[k + rangeStart][j2];
                                 scoreA[k + rangeStart][j2] = scoreC[j2][k + rangeStart];
                              }
                              // This passes true whatever the caller's determine value.
                              innerLocal = localAligner(seq1, i1, i1, seq2, previousJ2 + 1, j2, scoreA, scoreB,
                                    scoreC, maxScore, scoreD, trackA, trackB, trackC, trackD, trackE, trackF, trackG,
                                    true, match, g);
                              int firstComponent = seq2.getComponent(seq2.firstAlongCircle(j2));
                              int first;
                              if (firstComponent < seq2.seqLength()) {
                                 first = firstComponent;
                              } else {
                                 first = firstComponent / seq2.seqLength() - 1;
                              }
                              innerScore = scoreD[i1][j2] + (j2_u_ - first) * g;
                              for (int k = 0; k < savedLocal.length; k++) {
                                 maxScore[k + rangeStart][j2] = savedLocal[k];
                                 scoreA[k + rangeStart][j2] = savedScore[k];
                              }
                           }
                           int componentLastInLine = seq2.getPairedBase(j2_u_);
                           double pairLocal = maxScore[i1][previousJ2] + (componentLastInLine - j2_u_ + 1) * g;
                           double pairScore = scoreA[i1][previousJ2] + (componentLastInLine - j2_u_ + 1) * g;
                           double closeLocal = scoreA[previousI1][j2] + 2.0 * g;
                           double close = scoreA[previousI1][j2] + 2.0 * g;
                           double best = Math.max(innerScore, Math.max(pairScore, close));
                           double bestLocal = Math.max(0.0, Math.max(innerLocal, Math.max(pairLocal, closeLocal)));
                           scoreA[i1][j2] = best;
                           scoreB[i1][j2] = best;
                           maxScore[i1][j2] = bestLocal;
                           // trackF/trackD codes: 1 inner, 3 close, 2 pair. Ties favor inner, then
                           // close.
                           if (innerScore >= pairScore && innerScore >= close) {
                              trackF[i1][j2] = 1;
                           } else if (close >= pairScore) {
                              trackF[i1][j2] = 3;
                           } else {
                              trackF[i1][j2] = 2;
                           }
                           if (innerLocal >= pairLocal && innerLocal >= closeLocal) {
                              trackD[i1][j2] = 1;
                           } else if (closeLocal >= pairLocal) {
                              trackD[i1][j2] = 3;
                           } else {
                              trackD[i1][j2] = 2;
                           }
                        }
                     } else {
                        if (start2 == end2 && determine) {
                           previousJ2 = end2 - 1;
                        }
                        double innerLocal;
                        double innerScore;
                        if (end1 == start1 && !determine) {
                           previousI1 = seq1.beforeAlongCircle(i1);
                           int firstComponent = seq1.getComponent(seq1.firstAlongCircle(i1));
                           int first;
                           if (firstComponent < seq1.seqLength()) {
                              first = firstComponent;
                           } else {
                              first = firstComponent / seq1.seqLength() - 1;
                           }
                           innerLocal = scoreD[i1][j2];
                           if (innerLocal < 0.0) {
                              innerLocal = 0.0;
                           }
                           innerScore = scoreD[i1][j2] + (i1_u_ - first) * g;
                        } else {
                           int rangeStart = start2;
                           if (start2 == end2) {
                              rangeStart = seq2.firstAlongCircle(start2 - 1);
                           }
                           double[] savedLocal = new double[j2 - rangeStart + 1];
                           double[] savedScore = new double[j2 - rangeStart + 1];
                           for (int k = 0; k < savedLocal.length; k++) {
                              savedLocal[k] = maxScore[i1][k + rangeStart];
                              maxScore[i1][k + rangeStart] = scoreB[i1][k + rangeStart];
                              savedScore[k] = scoreA[i1][k + rangeStart];
                              scoreA[i1][k + rangeStart] = scoreB[i1][k + rangeStart];
                           }
                           // This passes true whatever the caller's determine value.
                           innerLocal = localAligner(seq1, previousI1 + 1, i1, seq2, j2, j2, scoreA, scoreB, scoreC,
                                 maxScore, scoreD, trackA, trackB, trackC, trackD, trackE, trackF, trackG, true,
                                 match, g);
                           int firstComponent = seq1.getComponent(seq1.firstAlongCircle(i1));
                           int first;
                           if (firstComponent < seq1.seqLength()) {
                              first = firstComponent;
                           } else {
                              first = firstComponent / seq1.seqLength() - 1;
                           }
                           innerScore = scoreD[i1][j2] + (i1_u_ - first) * g;
                           for (int k = 0; k < savedLocal.length; k++) {
                              maxScore[i1][k + rangeStart] = savedLocal[k];
                              scoreA[i1][k + rangeStart] = savedScore[k];
                           }
                        }
                        int pairedInLine = seq1.getPairedBase(i1_u_);
                        double pairLocal = maxScore[previousI1][j2] + (pairedInLine - i1_u_ + 1) * g;
                        double pairScore = scoreA[previousI1][j2] + (pairedInLine - i1_u_ + 1) * g;
                        double closeLocal = scoreA[i1][previousJ2] + 2.0 * g;
                        double close = scoreA[i1][previousJ2] + 2.0 * g;
                        double best = Math.max(innerScore, Math.max(pairScore, close));
                        double bestLocal = Math.max(0.0, Math.max(innerLocal, Math.max(pairLocal, closeLocal)));
                        scoreA[i1][j2] = best;
                        scoreC[j2][i1] = best;
                        maxScore[i1][j2] = bestLocal;
                        // trackG/trackE codes: 1 inner, 3 close, 2 pair. Ties favor inner, then
                        // close.
                        if (innerScore >= pairScore && innerScore >= close) {
                           trackG[j2][i1] = 1;
                        } else if (close >= pairScore) {
                           trackG[j2][i1] = 3;
                        } else {
                           trackG[j2][i1] = 2;
                        }
                        if (innerLocal >= pairLocal && innerLocal >= closeLocal) {
                           trackE[j2][i1] = 1;
                        } else if (closeLocal >= pairLocal) {
                           trackE[j2][i1] = 3;
                        } else {
                           trackE[j2][i1] = 2;
                        }
                     }
                  } else {
                     double pairedInside;
                     // When either side is a single non-determine position, the stored scoreD
                     // value is used and no recursion happens.
                     if (start1 == end1 && !determine || start2 == end2 && !determine) {
                        pairedInside = scoreD[i1][j2];
                        if (start1 == end1 && !determine) {
                           previousI1 = seq1.beforeAlongCircle(i1);
                        }
                        if (start2 == end2 && !determine) {
                           previousJ2 = seq2.beforeAlongCircle(j2);
                        }
                     } else {
                        // align the insides of both pairs, with row and column temporarily replaced
                        double[] savedRowLocal = new double[j2 - previousJ2];
                        // The row copy spans previousJ2 + 1..j2 and the column copy spans
                        // previousI1 + 1..i1; both ends are inclusive.
                        double[] savedRowScore = new double[j2 - previousJ2];
                        for (int k = 0; k < savedRowLocal.length; k++) {
                           savedRowLocal[k] = maxScore[i1][k + (previousJ2 + 1)];
                           maxScore[i1][k + (previousJ2 + 1)] = scoreB[i1][k + (previousJ2 + 1)];
                           savedRowScore[k] = scoreA[i1][k + (previousJ2 + 1)];
                           scoreA[i1][k + (previousJ2 + 1)] = scoreB[i1][k + (previousJ2 + 1)];
                        }
                        double[] savedColumnLocal = new double[i1 - previousI1];
                        double[] savedColumnScore = new double[i1 - previousI1];
                        for (int k = 0; k < savedColumnLocal.length; k++) {
                           savedColumnLocal[k] = maxScore[k + (previousI1 + 1)][j2];
                           maxScore[k + (previousI1 + 1)][j2] = scoreC[j2][k + (previousI1 + 1)];
                           savedColumnScore[k] = scoreA[k + (previousI1 + 1)][j2];
                           scoreA[k + (previousI1 + 1)][j2] = scoreC[j2][k + (previousI1 + 1)];
                        }
                        // The return value is not used. The result is read from scoreD[i1][j2],
                        // which the restore loops never touch.
                        localAligner(seq1, previousI1 + 1, i1, seq2, previousJ2 + 1, j2, scoreA, scoreB, scoreC,
                              maxScore, scoreD, trackA, trackB, trackC, trackD, trackE, trackF, trackG, determine,
                              match, g);
                        pairedInside = scoreD[i1][j2];
                        for (int k = 0; k < savedRowLocal.length; k++) {
                           maxScore[i1][k + (previousJ2 + 1)] = savedRowLocal[k];
                           scoreA[i1][k + (previousJ2 + 1)] = savedRowScore[k];
                        }
                        for (int k = 0; k < savedColumnLocal.length; k++) {
                           maxScore[k + (previousI1 + 1)][j2] = savedColumnLocal[k];
                           scoreA[k + (previousI1 + 1)][j2] = savedColumnScore[k];
                        }
                     }
                     // pairedInside is added on top of the diagonal cell, in both tables.
                     double matchLocal = maxScore[previousI1][previousJ2] + pairedInside;
                     double matchScore = scoreA[previousI1][previousJ2] + pairedInside;

                     double innerLocal1;
                     double innerScore1;
                     // With start1 == end1 and determine false, the stored scoreB value replaces
                     // recursion.
                     if (start1 == end1 && !determine) {
                        innerLocal1 = scoreB[i1][j2];
                        if (innerLocal1 < 0.0) {
                           innerLocal1 = 0.0;
                        }
                        int firstComponent = seq1.getComponent(seq1.firstAlongCircle(i1));
                        int first;
                        if (firstComponent < seq1.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq1.seqLength() - 1;
                        }
                        innerScore1 = scoreB[i1][j2] + (i1_u_ - first) * g;
                     } else {
                        int rangeStart = start2;
                        if (start2 == end2) {
                           rangeStart = seq2.firstAlongCircle(start2);
                        }
                        // Only columns up to previousJ2 are saved; cell [i1][j2] is rewritten at
                        // the end of this step.
                        double[] savedLocal = new double[previousJ2 - rangeStart + 1];
                        double[] savedScore = new double[previousJ2 - rangeStart + 1];
                        for (int k = 0; k < savedLocal.length; k++) {
                           savedLocal[k] = maxScore[i1][k + rangeStart];
                           maxScore[i1][k + rangeStart] = scoreB[i1][k + rangeStart];
                           savedScore[k] = scoreA[i1][k + rangeStart];
                           scoreA[i1][k + rangeStart] = scoreB[i1][k + rangeStart];
                        }
                        // Passing false makes any single-position side of the nested call read
                        // stored scores instead of recursing again.
                        innerLocal1 = localAligner(seq1, previousI1 + 1, i1, seq2, j2, j2, scoreA, scoreB, scoreC,
                              maxScore, scoreD, trackA, trackB, trackC, trackD, trackE, trackF, trackG, false,
                              match, g);
                        int firstComponent = seq1.getComponent(seq1.firstAlongCircle(i1));
                        int first;
                        if (firstComponent < seq1.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq1.seqLength() - 1;
                        }
                        innerScore1 = scoreB[i1][j2] + (i1_u_ - first) * g;
                        for (int k = 0; k < savedLocal.length; k++) {
                           maxScore[i1][k + rangeStart] = savedLocal[k];
                           scoreA[i1][k + rangeStart] = savedScore[k];
                        }
                     }

                     double innerLocal2;
                     double innerScore2;
                     if (start2 == end2 && !determine) {
                        innerLocal2 = scoreC[j2][i1];
                        if (innerLocal2 < 0.0) {
                           innerLocal2 = 0.0;
                        }
                        int firstComponent = seq2.getComponent(seq2.firstAlongCircle(j2));
                        int first;
                        if (firstComponent < seq2.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq2.seqLength() - 1;
                        }
                        innerScore2 = scoreC[j2][i1] + (j2_u_ - first) * g;
                     } else {
                        int rangeStart = start1;
                        if (start1 == end1) {
                           rangeStart = seq1.firstAlongCircle(start1);
                        }
                        // Only rows up to previousI1 are saved, for the same reason as the row
                        // copy above.
                        double[] savedLocal = new double[previousI1 - rangeStart + 1];
                        double[] savedScore = new double[previousI1 - rangeStart + 1];
                        for (int k = 0; k < savedLocal.length; k++) {
                           savedLocal[k] = maxScore[k + rangeStart][j2];
                           maxScore[k + rangeStart][j2] = scoreC[j2][k + rangeStart];
                           savedScore[k] = scoreA[k + rangeStart][j2];
                           scoreA[k + rangeStart][j2] = scoreC[j2][k + rangeStart];
                        }
                        // Passing false here too keeps the nested call from recursing on its
                        // single position.
                        innerLocal2 = localAligner(seq1, i1, i1, seq2, previousJ2 + 1, j2, scoreA, scoreB, scoreC,
                              maxScore, scoreD, trackA, trackB, trackC, trackD, trackE, trackF, trackG, false,
                              match, g);
                        int firstComponent = seq2.getComponent(seq2.firstAlongCircle(j2));
                        int first;
                        if (firstComponent < seq2.seqLength()) {
                           first = firstComponent;
                        } else {
                           first = firstComponent / seq2.seqLength() - 1;
                        }
                        innerScore2 = scoreC[j2][i1] + (j2_u_ - first) * g;
                        for (int k = 0; k < savedLocal.length; k++) {
                           maxScore[k + rangeStart][j2] = savedLocal[k];
                           scoreA[k + rangeStart][j2] = savedScore[k];
                        }
                     }

                     int pairedInLine = seq1.getPairedBase(i1_u_);
                     int componentLastInLine = seq2.getPairedBase(j2_u_);
                     // Each direction charges gaps across its own pair: from i1_u_ to
                     // getPairedBase(i1_u_) for seq1, and likewise for seq2.
                     double downLocal = maxScore[previousI1][j2] + (pairedInLine - i1_u_ + 1) * g;
                     double down = scoreA[previousI1][j2] + (pairedInLine - i1_u_ + 1) * g;
                     double leftLocal = maxScore[i1][previousJ2] + (componentLastInLine - j2_u_ + 1) * g;
                     double left = scoreA[i1][previousJ2] + (componentLastInLine - j2_u_ + 1) * g;
                     double best = Math.max(matchScore, Math.max(down, Math.max(left,
                           Math.max(innerScore1, innerScore2))));
                     double bestLocal = Math.max(0.0, Math.max(matchLocal, Math.max(downLocal,
                           Math.max(leftLocal, Math.max(innerLocal1, innerLocal2)))));
                     scoreA[i1][j2] = best;
                     maxScore[i1][j2] = bestLocal;
                     // trackA/trackB codes here: 1 match, 4 inner1, 5 inner2, 2 down, 3 left. Ties
                     // follow that order.
                     if (matchScore >= down && matchScore >= left && matchScore >= innerScore1
                           && matchScore >= innerScore2) {
                        trackA[i1][j2] = 1;
                     } else if (innerScore1 >= down && innerScore1 >= left && innerScore1 >= innerScore2) {
                        trackA[i1][j2] = 4;
                     } else if (innerScore2 >= down && innerScore2 >= left) {
                        trackA[i1][j2] = 5;
                     } else if (down >= left) {
                        trackA[i1][j2] = 2;
                     } else {
                        trackA[i1][j2] = 3;
                     }
                     if (matchLocal >= downLocal && matchLocal >= leftLocal && matchLocal >= innerLocal1
                           && matchLocal >= innerLocal2) {
                        trackB[i1][j2] = 1;
                     } else if (innerLocal1 >= downLocal && innerLocal1 >= leftLocal
                           && innerLocal1 >= innerLocal2) {
                        trackB[i1][j2] = 4;
                     } else if (innerLocal2 >= downLocal && innerLocal2 >= leftLocal) {
                        trackB[i1][j2] = 5;
                     } else if (downLocal >= leftLocal) {
                        trackB[i1][j2] = 2;
                     } else {
                        trackB[i1][j2] = 3;
                     }
                  }
                  j2_u = j2_component % seq2.seqLength();
               }

               previousJ2 = j2;
               j2 = seq2.nextAlongCircle(j2);
               if (j2 != -1) {
                  j2_component = seq2.getComponent(j2);
                  if (j2_component < seq2.seqLength()) {
                     j2_u_ = j2_component;
                  } else {
                     j2_u_ = j2_component / seq2.seqLength() - 1;
                  }
               }
               if (j2 == -1 || j2 > end2) {
                  // For a pair, i1_u keeps the remainder part for the next row's test.
                  i1_u = i1_component % seq1.seqLength();
                  break;
               }
            }
         }

         previousI1 = i1;
         // i1_u_ is refreshed before the loop test so the next row's pair test sees the new
         // position.
         i1 = seq1.nextAlongCircle(i1);
         if (i1 != -1) {
            i1_component = seq1.getComponent(i1);
            if (i1_component < seq1.seqLength()) {
               i1_u_ = i1_component;
            } else {
               i1_u_ = i1_component / seq1.seqLength() - 1;
            }
         }
      } while (i1 != -1 && i1 <= end1);

      // This returns the floored local value stored at the cell (end1, end2), not the largest
      // value in the table.
      return maxScore[end1][end2];
   }

}
