// A class for the tests to read, edit and save.
class Sample {
    public static int count;
    private String name;

    static long total(int first, long second, String third) {
        long sum = first + second;
        return sum + third.length();
    }
}
