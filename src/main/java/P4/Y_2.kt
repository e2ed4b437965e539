package P4

/** A plain observable-less state cell; Java reads it through getValue(). */
class Y_2<T>(initial: T) {
    @Volatile
    var value: T = initial
}
