/*
 * Turns a tag name, held as bytes inside a larger buffer, into an int code, and sorts such codes
 * into small type numbers. parseTagBytes packs the tag's bytes into an int and gives two fixed
 * sums extra treatment. mapTagCode calls parseTagBytes and swaps a handful of the resulting codes
 * for replacement values. getTagType then looks up a code, in some cases together with the code of
 * an enclosing tag, and returns a type number or -1. All three methods are static and keep no
 * state, so they need no particular order of calls.
 */
package org.jpedal.i.f;

/**
 * Map tags to codes we can use later 
 */
public final class TagResolver {

    /**
     * Reads tagLength bytes of rawData from start through parseTagBytes and returns that code,
     * except that nine specific codes are swapped for fixed values. Any other code comes back
     * unchanged, including the 0 that an empty tag produces. The bounds rules of parseTagBytes
     * apply here too.
     */
    public static int mapTagCode(final int start, final int tagLength, final byte[] rawData) {

        // The raw code is kept apart from the result so that the switch tests the original value
        // while code is overwritten.
        final int rawCode = parseTagBytes(start, tagLength, rawData);
        int code = rawCode;

        // Five of the nine replacements are the small numbers 0, 1, 2, 3 and 6, and four are other
        // large codes; for example, 6429 becomes 1516403337, which getTagType lists under type 8.
        switch (rawCode) {
            case -1595087640:
                code = 1;
                break;
            case -1511664170:
                code = 0;
                break;
            case -1159739105:
                code = 3;
                break;
            case 5692:
                code = 2005566619;
                break;
            case 6429:
                code = 1516403337;
                break;
            // This case returns at once instead of assigning and breaking, which gives the same
            // outcome, since nothing runs between the switch and the final return.
            case 1315620:
                return 1180911742;
            case 2234130:
                code = 1785221209;
                break;
            case 1524428269:
                code = 2;
                break;
            case 1602998461:
                code = 6;
                break;
            default:
                break;
        }

        return code;
    }

    /**
     * Builds the code by taking each byte minus the character '0' and adding it at a shift of 8
     * bits per place, counted from the last byte of the tag, then applies two fixed corrections.
     * The bytes read run from rawData[start] to rawData[start + tagLength - 1], so these must lie
     * inside the array or an ArrayIndexOutOfBoundsException is thrown. A tagLength of zero or less
     * reads nothing and returns 0.
     */
    public static int parseTagBytes(final int start, final int tagLength, final byte[] rawData) {

        //add together to create unique code
        int val = 0, ii = 0, f;

        //parse bytes into number
        for (int aa = tagLength - 1; aa >= 0; aa--) {
            // Java bytes are signed, so a byte above 127 arrives negative and adds a negative term
            // after '0' is subtracted; digits give 0 to 9 and letters give larger values, for
            // example 'A' gives 17.
            f = rawData[start + aa];
            f = f - '0';

            // The last byte sits at shift 0, the one before it at shift 8, and so on. Java masks
            // int shift counts to five bits, so from the fifth byte from the end the shift wraps
            // back to 0 and bytes overlap, while overflow of the sum wraps silently. Worked
            // example for the two bytes "AB": 'B' gives 18 at shift 0, then 'A' gives 17 << 8 =
            // 4352, so the result is 4370.
            val = val + (f << ii);
            ii = ii + 8;
        }

        // For this one sum only, the tag is parsed again with its first byte upper-cased when that
        // byte is 'a' to 'z'. If the first byte is not lowercase, the second pass yields the same
        // value again.
        if (val == 1145651253) {
            // The accumulator and the shift must both be reset; otherwise the second pass would
            // add onto the first sum and its shifts would carry on from where the first pass
            // stopped.
            val = 0;
            ii = 0;
            for (int aa = tagLength - 1; aa >= 0; aa--) {
                f = rawData[start + aa];

                //convert lower case first letter to upper case
                if (aa == 0 && (96 < f) && (f < 123)) {
                    f = f - 32;
                }

                f = f - '0';

                val = val + (f << ii);
                ii = ii + 8;
            }
        }

        // This check runs after any second pass, so it tests the value as it stands then. For
        // these two sums the result is moved by the first byte minus the last byte, both taken as
        // signed raw bytes without the '0' offset; a first byte 'a' (97) and a last byte 'e' (101)
        // would lower the value by 4.
        if (val == 1061502551 || val == -2006286936) {
            val = val + rawData[start] - rawData[start + tagLength - 1];
        }

        // The result can be any int, negative values included, because both the shifts and the
        // sums wrap.
        return val;
    }

    /**
     * Returns what type of test (used for lookup tables)
     */
    public static int getTagType(final int key, int parent)
    {

        // Most keys get a fixed type whatever the parent. Others, including most keys from 17 to
        // 39, choose their type from the parent code, each with its own default. Keys that are not
        // listed give -1, and four parent-dependent keys (18, 1110717793, 1130329216 and
        // 1248888446) also give -1 for parents they do not list. The parent argument is only read,
        // never changed.
        switch (key) {
            case -2139781200:
            case -2000237823:
            case -1567847737:
            case -1548432908:
            case -1263082253:
            case -1128809475:
            case 23:
            case 4369:
            case 5154:
            case 5398:
            case 6422:
            case 6692:
            case 7998:
            case 8247:
            case 1647140:
            case 2045494:
            case 2308407:
            case 423507519:
            case 472990532:
            case 473903931:
            case 574570308:
            case 591348292:
            case 661816444:
            case 877363583:
            case 913275002:
            case 943275079:
            case 944061782:
            case 962689925:
            case 1061176672:
            case 1061502534:
            case 1111442775:
            case 1113489015:
            case 1127568774:
            case 1128478037:
            case 1365674082:
            case 1383295380:
            case 1485011327:
            case 1653242007:
            case 2004251818:
                // Each group of stacked case labels shares the single return below it, so moving a
                // key into another group changes its type for every parent.
                return 5;
            case -2122953826:
            case 5668:
            case 6436:
            case 8740:
            case 1250845:
            case 591674646:
            case 591675926:
            case 607203907:
            case 678461817:
            case 827223669:
            case 879786873:
            case 1080325989:
            case 1082683753:
            case 1112959617:
            case 1970567530:
            case 2038281912:
            case 2103872382:
            case 2105242757:
                return 30;
            case -2105119560:
                return 16;
            // Only a parent of 373244477 changes this key's type, from 2 to 18.
            case -2089186617:
                if (parent == 373244477) {
                    return 18;
                }
                return 2;
            case -2074573923:
            case -1815804199:
            case -1514034520:
            case -1483477783:
            case -823077984:
            case 8977:
            case 16192:
            case 1120547:
            case 524301630:
            case 1297445940:
            case 1516403337:
            case 1517116800:
            case 1885240971:
            case 2055039589:
                return 8;
            case -2073535822:
            case -1919301138:
            case -1263232296:
            case 4627:
            case 4864:
            case 4865:
            case 6419:
            case 8724:
            case 303185736:
            case 573911876:
            case 676429196:
            case 826096968:
            case 826160983:
            case 826557522:
            case 859785322:
            case 859785587:
            case 876896124:
            case 1026641277:
            case 1026982273:
            case 1061308290:
            case 1076199815:
            case 1111634266:
            case 1142050954:
            case 1145198201:
            case 1161709186:
            case 1179546749:
            case 1313305473:
            case 1600681863:
            case 1636224198:
            case 1785890247:
            case 1886161824:
            case 1921025959:
            case 2021497500:
                return 10;
            case -2006286978:
            case -1547306032:
            case -1432117598:
            case -1363350326:
            case -1044665361:
            case -272760568:
            case 40:
            case 4633:
            case 4643:
            case 4668:
            case 5139:
            case 5695:
            case 7451:
            case 8211:
            case 8217:
            case 8223:
            case 8230:
            case 10016:
            case 10019:
            case 2039833:
            case 2570558:
            case 337856605:
            case 489767774:
            case 708788029:
            case 746093177:
            case 825701731:
            case 861242754:
            case 894663815:
            case 946823533:
            case 1110531444:
            case 1111047780:
            case 1127298906:
            case 1195921064:
            case 1232564598:
            case 1314558361:
            case 1448698499:
            case 1719112618:
            case 1768585381:
            case 1919185554:
            case 1972801240:
            case 2021292334:
            case 2021292335:
                return 1;
            // Unlike the key just above, this group defaults to 18 and gives 2 only under parent
            // 2004251818; key 1146450818 further down also gives 2 under that parent, but 1
            // otherwise.
            case -1938465939:
            case 4899:
            case 373243460:
            case 878474856:
            case 979194486:
            case 2087749783:
                if (parent == 2004251818) {
                    return 2;
                }
                return 18;
            case -1884569950:
            case -1732403014:
            case -1413045608:
            case -1344207655:
            case -1263544861:
            case -1180057884:
            case -1113539877:
            case -335950113:
            case 33:
            case 5159:
            case 5686:
            case 9028:
            case 9241:
            case 9248:
            case 1187859:
            case 487790868:
            case 574572355:
            case 795440262:
            case 862279027:
            case 904541242:
            case 910911090:
            case 929066303:
            case 929066304:
            case 929066305:
            case 959726687:
            case 982024818:
            case 1009858393:
            case 1010122310:
            case 1043816557:
            case 1061502502:
            case 1144088180:
            case 1144339785:
            case 1162902911:
            case 1209815663:
            case 1249540959:
            case 1283093660:
            case 1434615449:
            case 1487255197:
            case 1500422077:
            case 1600810585:
            case 1619174053:
            case 1755231159:
            case 1838971823:
            case 1970893723:
            case 2104860094:
            case 2127019430:
                return 6;
            case -1716672299:
            case 608780341:
            case 639443494:
            case 1030777706:
            case 1147962727:
            case 1177894489:
            case 1537782955:
            case 2002295992:
            case 2054519176:
            case 2104469658:
                return 3;
            case -1531867442:
            case 4886:
            case 893350012:
            case 943022180:
            case 2054190454:
                return 2;
            case -1097088277:
            case 4895:
            case 9760:
            case 9986:
            case 2048068:
            case 475169151:
            case 1786013849:
                return 22;
            // For these parent-dependent keys, the inner default decides the type whenever the
            // parent is not listed, so adding a parent case changes the result for that parent
            // only.
            case 17:
                // Parent codes such as -2139781200, 7451 and 373244477 recur across many of these
                // nested switches, often giving 40, but each key states its own outcome; changing
                // how one parent behaves means editing every key that lists it.
                switch (parent) {
                    case -2139781200:
                    case 7451:
                    case 373244477:
                        return 40;
                    case 2004845231:
                        return 6;
                    default:
                        return 1;
                }
            // For any parent other than the three listed, key 18 returns -1, the same value an
            // unknown key gets.
            case 18:
                if (parent != 1061502534 && parent != 2004845231 && parent != 487790868) {
                    return -1;
                }
                return 6;
            case 19:
                switch (parent) {
                    case 373244477:
                    case 487790868:
                        return 40;
                    case 1061502534:
                    case 2004845231:
                        return 6;
                    default:
                        return 10;
                }
            case 20:
                switch (parent) {
                    case -2139781200:
                        return 25;
                    case 487790868:
                        return 6;
                    case 979194486:
                        return 10;
                    case 1485011327:
                        return 18;
                    default:
                        return 40;
                }
            case 21:
                switch (parent) {
                    case -2139781200:
                        return 8;
                    case 2004845231:
                        return 6;
                    default:
                        return 40;
                }
            case 22:
                switch (parent) {
                    case -1567847737:
                    case 5667:
                    case 373244477:
                    case 826094945:
                    case 1485011327:
                        return 40;
                    case -1113876231:
                    case 1446934:
                        return 25;
                    case 979194486:
                        return 18;
                    default:
                        return 6;
                }
            case 24:
                switch (parent) {
                    case 373244477:
                        return 40;
                    case 979194486:
                        return 6;
                    case 1485011327:
                        return 8;
                    case 2004845231:
                        return 9;
                    default:
                        return 6;
                }
            case 25:
                switch (parent) {
                    case 7451:
                        return 5;
                    case 373244477:
                        return 9;
                    case 2004845231:
                        return 6;
                    default:
                        return 8;
                }
            case 27:
                switch (parent) {
                    case -1567847737:
                    case 373244477:
                    case 487790868:
                    case 979194486:
                        return 40;
                    case 1111442775:
                        return 8;
                    default:
                        return 6;
                }
            // This works like a switch in which the four listed parents give 6 and every other
            // parent gives 10.
            case 28:
                if (parent != 2004845231 && parent != 487790868 && parent != 826094945 && parent != 979194486) {
                    return 10;
                }
                return 6;
            case 29:
                switch (parent) {
                    case 373244477:
                        return 40;
                    case 487790868:
                        return 6;
                    default:
                        return 25;
                }
            case 30:
                switch (parent) {
                    case -2139781200:
                        return 25;
                    // Code 23 also appears as a key in the type-5 group above; here it is used as
                    // a parent, which is a separate lookup.
                    case 23:
                    case 2004845231:
                        return 6;
                    case 7451:
                    case 373244477:
                    case 487790868:
                        return 40;
                    case 540096309:
                    case 878474856:
                    case 979194486:
                    case 1518239089:
                    case 2087749783:
                        return 7;
                    default:
                        return 30;
                }
            case 31:
                switch (parent) {
                    case -2139781200:
                    case 23:
                    case 2004845231:
                        return 6;
                    case 373244477:
                        return 40;
                    default:
                        return 25;
                }
            case 32:
                switch (parent) {
                    case -1113876231:
                    case 1768585381:
                        return 25;
                    case 5667:
                    case 7451:
                    case 373244477:
                    case 487790868:
                        return 5;
                    case 1365674082:
                        return 1;
                    default:
                        return 6;
                }
            case 34:
                if (parent != 373244477 && parent != 7451) {
                    return 6;
                }
                return 40;
            case 35:
                switch (parent) {
                    case -2139781200:
                        return 40;
                    case 2004845231:
                        return 6;
                    default:
                        return 30;
                }
            case 36:
                if (parent != 373244477 && parent != 487790868 && parent != 7451) {
                    return 6;
                }
                return 25;
            case 37:
                if (parent == 373244477) {
                    return 1;
                }
                return 25;
            case 38:
                switch (parent) {
                    case -2139781200:
                        return 8;
                    case 373244477:
                        return 40;
                    default:
                        return 6;
                }
            case 39:
                switch (parent) {
                    case 23:
                        return 9;
                    case 373243460:
                        return 22;
                    case 373244477:
                        return 40;
                    case 487790868:
                        return 7;
                    case 979194486:
                        return 6;
                    default:
                        return 25;
                }
            case 4371:
            case 7709:
            case 7957:
            case 8723:
            case 8742:
            case 9245:
            case 9253:
            case 9493:
            case 2303766:
            case 305218357:
            case 339034931:
            case 340689769:
            case 422788926:
            case 591737402:
            case 826499443:
            case 827818359:
            case 858871924:
            case 960773209:
            case 978876534:
            case 1110863221:
            case 1144541319:
            case 1314617968:
            case 1517780362:
            case 1549764000:
            case 1568843969:
            case 1618506351:
            case 1635480172:
            case 1684763764:
            case 1702196342:
            case 1702459778:
            case 1752861363:
            case 1806481572:
            case 1873390769:
                return 25;
            case 4384:
            case 4900:
            case 5137:
            case 5158:
            case 5667:
            case 6691:
            case 9250:
            case 9494:
            case 2627089:
            case 322257476:
            case 489767739:
            case 521344835:
            case 893600855:
            case 1888135062:
                return 40;
            case 4387:
                if (parent == -1567847737) {
                    return 14;
                }
                return 30;
            case 4631:
                if (parent == 7451) {
                    return 10;
                }
                return 5;
            case 4637:
            case 339034948:
            case 507854147:
            case 860059523:
            case 1011108731:
            case 1110722433:
            case 1144079448:
            case 1954328750:
            case 2037870513:
            case 2122150301:
                return 18;
            case 4881:
                if (parent == 7451) {
                    return 25;
                }
                return 7;
            case 4889:
                return 45;
            case 5152:
                if (parent == 979194486) {
                    return 22;
                }
                return 1;
            case 5155:
                if (parent == 373244477) {
                    return 40;
                }
                return 25;
            case 6420:
                switch (parent) {
                    case -2139781200:
                        return 6;
                    case 23:
                        return 20;
                    default:
                        return 25;
                }
            case 7207:
            case 13105:
            case 2039837:
            case 4010312:
            case 4012350:
            case 591672680:
            case 591672681:
            case 859131783:
            case 860451719:
            case 964209857:
            case 1786204300:
            case 2004845231:
                return 7;
            case 7955:
                switch (parent) {
                    case 373244477:
                        return 40;
                    case 979194486:
                        return 1;
                    default:
                        return 30;
                }
            case 7966:
            case 2037270:
            case 456733763:
            case 859525491:
            case 910980737:
            case 1044338049:
            case 1633113989:
                return 14;
            case 7968:
                if (parent == 373244477) {
                    return 40;
                }
                return 8;
            case 1320706:
            case 373437749:
            case 1043608929:
            case 2055367785:
                return 9;
            case 2433561:
                if (parent == 540096309) {
                    return 1;
                }
                return 25;
            case 472989239:
                if (parent == 373243460) {
                    return 30;
                }
                return 40;
            case 506543413:
                switch (parent) {
                    case -2139781200:
                    case -1567847737:
                    case 1653242007:
                        return 25;
                    case 373244477:
                        return 40;
                    default:
                        return 30;
                }
            case 506808388:
                if (parent == 373244477) {
                    return 1;
                }
                return 5;
            case 541209926:
                if (parent == 1485011327) {
                    return 5;
                }
                return 6;
            case 590957109:
                // A parent of -1 is handled like 23 and -2139781200 and gives 6; every other
                // parent gives 9.
                if (parent != 23 && parent != -2139781200 && parent != -1) {
                    return 9;
                }
                return 6;
            case 608325193:
                return 35;
            case 641283399:
                if (parent == -2139781200) {
                    return 30;
                }
                return 1;
            case 826094945:
                if (parent != 826094945 && parent != 5667) {
                    return 5;
                }
                return 18;
            case 826881374:
                if (parent == 373244477) {
                    return 6;
                }
                return 1;
            case 893143676:
                if (parent == 1446934) {
                    return 14;
                }
                return 18;
            case 893533539:
                if (parent == 540096309) {
                    return 1;
                }
                return 40;
            case 959926393:
                // This is the only case that leaves the switch instead of returning, so it falls
                // through to the final return and gets type 6.
                break;
            case 960643930:
                switch (parent) {
                    case 5667:
                        return 40;
                    case 1485011327:
                        return 5;
                    default:
                        return 6;
                }
            case 1010783618:
                if (parent == -2139781200) {
                    return 5;
                }
                return 6;
            case 1027170428:
            case 1752671921:
                return 20;
            case 1110717793:
                if (parent == -1567847737) {
                    return 22;
                }
                // For any parent other than -1567847737, this key is handled as if it were
                // unmapped.
                return -1;
            case 1110793845:
                return 4;
            case 1130329216:
                if (parent == 1653242007) {
                    return 25;
                }
                return -1;
            case 1144345468:
                return 12;
            case 1144346498:
                if (parent == -1567847737) {
                    return 40;
                }
                return 30;
            case 1145650264:
                if (parent == 373243460) {
                    return 1;
                }
                return 25;
            case 1146450818:
                if (parent == 2004251818) {
                    return 2;
                }
                return 1;
            case 1216184967:
                switch (parent) {
                    case 373244477:
                        return 40;
                    case 979194486:
                        return 25;
                    default:
                        return 14;
                }
            // The two parents are checked in turn; any other parent gives -1.
            case 1248888446:
                if (parent == -1567847737) {
                    return 14;
                }
                if (parent == 1653242007) {
                    return 25;
                }
                return -1;
            case 1518239089:
                if (parent == 878474856) {
                    return 18;
                }
                return 1;
            // A key with no case, such as 0 or any code missing from this list, gives -1, and this
            // cannot be told apart from the -1 that the four parent-dependent keys return for
            // unlisted parents.
            default:
                /*
                 * Catches all unmapped types
                 */
                return -1;
        }

        // Only key 959926393 reaches this line, because every other case, nested switches
        // included, returns inside the switch.
        return 6;
    }
}
