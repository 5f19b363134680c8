package app.text;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.google.common.base.Preconditions;

import splitting.EventQueue;
import support.Ordinals;

/**
 * Lazily splits sequence on '.'. Without a limit, "a..b" gives "a", "", "b", "a." gives "a", "",
 * and an empty input gives one "".
 */
public final class StringSplitIterator implements Iterator {
    public String nextToken;
    public final MathUtil strategy;
    public int state;
    public int start;
    public final MathUtil matcher;
    public int limit;
    public final CharSequence sequence;

    public StringSplitIterator(EventQueue queue, CharSequence input, MathUtil strategy) {
        this.strategy = strategy;
        this.state = 2;
        this.start = 0;
        this.matcher = (MathUtil) queue.matcher;
        this.limit = queue.limit;
        this.sequence = input;
    }

    @Override
    public final boolean hasNext() {
        // State 4 marks a token being computed, so a re-entrant hasNext call fails here.
        Preconditions.checkState(this.state != 4);

        return switch (Ordinals.ordinal(this.state)) {
            case 0 -> true;
            case 2 -> false;
            default -> {
                this.state = 4;

                String next;
                int start = this.start;
                while (true) {
                    int end = this.start;
                    // A start of -1 means the whole input has been consumed. State 3 marks the
                    // iterator as exhausted.
                    if (end == -1) {
                        this.state = 3;
                        next = null;
                        break;
                    }
                    var collector = this.strategy;
                    CharSequence input = this.sequence;
                    int length = input.length();
                    Preconditions.checkPositionIndex(end, length);

                    char char_;
                    // Find the next '.' separator at or after the current offset.
                    while (true) {
                        if (end >= length) {
                            end = -1;
                            break;
                        }
                        char_ = input.charAt(end);
                        collector.getClass();
                        if (char_ == '.') {
                            break;
                        }
                        end++;
                    }

                    // With no separator left, the token runs to the end of input and the following
                    // call ends iteration.
                    if (end == -1) {
                        end = this.sequence.length();
                        this.start = -1;
                    } else {
                        this.start = end + 1;
                    }

                    int nextStart = this.start;
                    if (nextStart == start) {
                        nextStart++;
                        this.start = nextStart;
                        if (nextStart > this.sequence.length()) {
                            this.start = -1;
                        }
                        continue;
                    }

                    collector = this.matcher;
                    if (start < end) {
                        char_ = this.sequence.charAt(start);
                        collector.getClass();
                    }

                    if (end > start) {
                        char_ = this.sequence.charAt(end - 1);
                        collector.getClass();
                    }

                    // The token that uses up the limit runs to the end of input and keeps any
                    // later separators. For example, "a.b.c" with limit 2 gives "a" and then
                    // "b.c". A limit of 0 or less never reaches 1, so the input is split at every
                    // separator.
                    if (this.limit == 1) {
                        end = this.sequence.length();
                        this.start = -1;
                        if (end > start) {
                            char_ = this.sequence.charAt(end - 1);
                            collector.getClass();
                        }
                    } else {
                        --this.limit;
                    }

                    next = this.sequence.subSequence(start, end).toString();
                    break;
                }

                this.nextToken = next;
                // State 1 marks a token as buffered in nextToken. In state 3 the token stays null
                // and false is returned.
                if (this.state != 3) {
                    this.state = 1;
                    yield true;
                }
                yield false;
            }
        };
    }

    @Override
    public final Object next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        } else {
            // State 2 marks the buffered token as consumed. Clearing nextToken drops the reference
            // to it.
            this.state = 2;
            String result = this.nextToken;
            this.nextToken = null;
            return result;
        }
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
